package com.lorveza.animated.alwaysondisplay;

/**
 * State that the screens share while the app runs: the theme being built in CreateTheme, the
 * theme applied last, the gallery refresh flag and the paging gates of the list screens.
 */
public class AppSettings {
    // Theme builder (CreateTheme)
    public static String customName = "";
    public static int selectedAnimId;
    public static int selectedPngId;
    public static int sourceType;
    public static int gifLock;
    public static int pngLock;
    public static boolean themeSelected;
    public static boolean gifSelected;
    public static boolean previewReady;

    // Applied theme (ownSet, Product, comProduct; read by meSettings)
    public static boolean customGifSelected;
    public static int gifDuration;
    public static String myText = "";

    // 1 when the own-themes list must be reloaded (GalleryFragment)
    public static int reloadFlag;

    // Paging gates of the EndlessScrollListeners: true while no further page may be requested
    public static boolean endlessLoading1;
    public static boolean endlessLoading2;
    public static boolean endlessLoading3;
    public static boolean endlessLoading4;
    public static boolean endlessLoading5;
}
