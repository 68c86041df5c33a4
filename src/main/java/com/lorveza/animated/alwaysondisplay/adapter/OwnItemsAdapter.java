/*
 * Shows the user's saved items in a RecyclerView, drawing one or two images per row from files on
 * disk, some of which are AES-decrypted first. CountedItem entries get a row layout, and every
 * other entry gets a footer with a black spinner. onBindViewHolder looks up the item's record
 * through AnimationDatabaseHelper and copies its columns into adapter fields. Those flags pick the
 * directories and choose between loadDecryptedFile and loadFile, and the bytes go to Glide with
 * caching off. The Handler created for item rows is shared with onViewRecycled and clearCache, and
 * tapping a row opens ownSet with that row's id and title.
 */
package com.lorveza.animated.alwaysondisplay.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.database.AnimationDatabaseHelper;
import com.lorveza.animated.alwaysondisplay.model.BaseItem;
import com.lorveza.animated.alwaysondisplay.model.CountedItem;
import com.lorveza.animated.alwaysondisplay.model.DefaultItem;
import com.lorveza.animated.alwaysondisplay.ui.ownSet;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class OwnItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    /**
     * Cross-fade length in milliseconds for every Glide load; it is static, so all adapter
     * instances share it.
     */
    public static int fadeDuration = 500;
    /**
     * Held by reference, not copied, so clearItems empties the caller's list as well.
     */
    private List<BaseItem> items;
    private Context context;
    /**
     * Created in onCreateViewHolder on the thread that builds item rows, and replaced each time an
     * item row is created; onViewRecycled and clearCache post to and cancel from it.
     */
    private Handler handler;
    /**
     * This field and the int fields below are overwritten on every bind by the last cursor row:
     * rowId is column 0, fileId 1, isCustom 3, layoutType 4, sourceFlag 5, itemId 6, secondaryId
     * 7, orientation 9 and swapOrder 10; imageName takes column 2.
     */
    public int rowId;
    private int fileId;
    public int layoutType;
    private int sourceFlag;
    private int itemId;
    private int secondaryId;
    private int isCustom;
    private int orientation;
    private int swapOrder;
    /**
     * Points at the spinner of the most recently created footer only.
     */
    public ProgressBar footerProgress;
    private String selectedTitle;
    private String selectedId;
    public String imagesDir;
    public String thumbPath;
    public String filePath;
    public String imageName;
    /**
     * Hold the bytes of the last bind's main and second image; each bind replaces them.
     */
    public byte[] imageBytes = null;
    public byte[] secondaryBytes = null;
    public AnimationDatabaseHelper database;
    /**
     * Rebuilt on each bind: no disk cache, memory cache skipped, placeholder2 shown until the
     * bytes decode.
     */
    public RequestOptions requestOptions;
    /**
     * Copied from AppGuard.key on each bind; loadDecryptedFile reads it, so decryption only works
     * after at least one item row has been bound.
     */
    public byte[] aesKey;
    public String bundleDir;
    /**
     * The directory strings below are rebuilt on each bind by joining AppGuard.decryptOrFail
     * results.
     */
    public String customDir;
    public String defaultDir;
    public String otherDir;
    public String ownDir;
    public AppGuard paths;

    /**
     * Only stores references; the Handler, key and directories are set up later, during view
     * creation and binding.
     */
    public OwnItemsAdapter(List<BaseItem> items, Context context) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    // Decrypts AES-encrypted image data with the given key.
    private static byte[] decrypt(byte[] key, byte[] src) throws
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // AES accepts 16-, 24- or 32-byte keys, and any other length makes init throw
        // InvalidKeyException. Because only "AES" is named, the provider's default mode and
        // padding apply, so the data must have been encrypted the same way.
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(src);
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty, which gives zero rows.
        return (items != null ? items.size() : 0);
    }

    @Override
    public int getItemViewType(final int position) {
        // For example, a CountedItem at position 3 yields 0, a DefaultItem yields 1, and any other
        // subtype or an out-of-range position yields -1.
        int viewType = -1;

        if (position < items.size()) {
            if (items.get(position) instanceof CountedItem) {
                if (position < items.size()) {
                    viewType = 0;
                }
            } else if (items.get(position) instanceof DefaultItem) {
                if (position < items.size()) {
                    viewType = 1;
                }
            }
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only 0 gets a row layout; 1 and -1 both fall through to the footer.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.own_items, parent, false);
            // The no-argument Handler binds to the current thread's Looper. Because this runs
            // whenever an item row is created, handler is never null once an ItemHolder exists.
            handler = new Handler();
            return new ItemHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.own_footer, parent, false);
            footerProgress = (ProgressBar) view.findViewById(R.id.progressBar1);
            footerProgress.setIndeterminate(true);
            // SRC_IN keeps the spinner's shape but paints it fully black.
            footerProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_IN);
            return new FooterHolder(view);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof ItemHolder) {
            ItemHolder ownHolder = (ItemHolder)holder;
            // Clearing both views stops a reused row from briefly showing the previous item's
            // images while new loads run.
            ownHolder.image.setImageDrawable(null);
            ownHolder.customImage.setImageDrawable(null);

            // Schedules a garbage-collection request one second later; clearCache cancels any that
            // are still pending.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Runtime.getRuntime().gc();
                }
            }, 1000);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemHolder)
        {
            // Restarts Glide in case a caller paused requests, for example during a scroll;
            // otherwise these loads would wait.
            if (Glide.with(context).isPaused())
            {
                Glide.with(context).resumeRequests();
            }

            requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.drawable.placeholder2);
            final CountedItem model = (CountedItem)items.get(position);
            final ItemHolder ownHolder = (ItemHolder)holder;

            // Creates a new AppGuard on every bind and derives the key and all directory paths
            // from it.
            paths = new AppGuard();
            aesKey = paths.key;
            imagesDir = paths.decryptOrFail("");
            bundleDir = paths.decryptOrFail("") + paths.decryptOrFail("");
            ownDir = paths.decryptOrFail("") + paths.decryptOrFail("");
            customDir = paths.decryptOrFail("") + paths.decryptOrFail("");
            defaultDir = paths.decryptOrFail("") + paths.decryptOrFail("");
            otherDir = paths.decryptOrFail("") + paths.decryptOrFail("");
            // Reset so that a path from an earlier bind never carries into a branch that sets
            // neither one.
            filePath = "";
            thumbPath = "";

            ownHolder.titleText.setText(model.getLabel());

            int productId = model.getId();
            ownHolder.idText.setText(String.valueOf(productId));

            // Id 1 uses a bundled drawable and skips the database and file reads entirely.
            if (productId == 1)
            {
                ownHolder.image.setImageResource(R.drawable.zoro);
            } else {
                database = new AnimationDatabaseHelper(context);

                String id = String.valueOf(productId);
                // The cursor is closed in both branches below, along with the helper.
                Cursor cursor = database.getProductById(id);

                if (cursor.getCount() > 0) {
                    // If several rows match, the loop keeps only the last one's values. A
                    // non-numeric or null column makes Integer.valueOf throw, and nothing here
                    // catches that.
                    while (cursor.moveToNext()) {
                        rowId = Integer.valueOf(cursor.getString(0));
                        fileId = Integer.valueOf(cursor.getString(1));
                        imageName = cursor.getString(2);
                        isCustom = Integer.valueOf(cursor.getString(3));
                        layoutType = Integer.valueOf(cursor.getString(4));
                        sourceFlag = Integer.valueOf(cursor.getString(5));
                        itemId = Integer.valueOf(cursor.getString(6));
                        secondaryId = Integer.valueOf(cursor.getString(7));
                        orientation = Integer.valueOf(cursor.getString(9));
                        swapOrder = Integer.valueOf(cursor.getString(10));
                    }

                    // Closed before any file I/O, so the slow image reads run with the database
                    // already released.
                    cursor.close();
                    database.close();

                    // isCustom takes priority over layoutType. For fileId 42 the path is imagesDir
                    // + "/.42.png", and it is decrypted inline into the main view only.
                    if (isCustom == 1) {
                        filePath = imagesDir + "/." + fileId + ".png";
                        File imgFile = new File(filePath);

                        if (imgFile.exists()) {
                            // The buffer is sized to the file length cast to int, which assumes
                            // the file is under 2 GB.
                            byte[] encrypted = new byte[(int) imgFile.length()];

                            try {
                                BufferedInputStream in = new BufferedInputStream(new FileInputStream(imgFile));
                                int offset = 0;

                                // read may return fewer bytes than asked, so the loop keeps going
                                // until the buffer is full or the stream ends.
                                do {
                                    int read = in.read(encrypted, offset, (encrypted.length) - offset);
                                    if (read == -1) {
                                        break;
                                    }
                                    offset += read;
                                } while (offset < encrypted.length);

                                in.close();
                                // Any read or decrypt failure lands in the catch, so the view
                                // keeps its cleared state.
                                imageBytes = decrypt(aesKey,encrypted);
                                Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (layoutType == 0) {
                        // Layout 0 takes the main image from defaultDir by itemId and the second
                        // from bundleDir by secondaryId, both decrypted.
                        filePath = defaultDir + "/." + itemId + ".png";
                        thumbPath = bundleDir + "/." + secondaryId + ".png";

                        imageBytes = loadDecryptedFile(filePath);
                        secondaryBytes = loadDecryptedFile(thumbPath);

                        // Both images must load. If either is null, no Glide request is made and
                        // the views keep whatever they held.
                        if (imageBytes != null && secondaryBytes != null) {
                            // With swapOrder 0, orientation 1 puts the main image in image and the
                            // second in customImage; any other orientation swaps them.
                            if (swapOrder == 0) {
                                if (orientation == 1) {
                                    Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                                    Glide.with(context).load(secondaryBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.customImage);
                                } else {
                                    Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.customImage);
                                    Glide.with(context).load(secondaryBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                                }
                            } else {
                                // A nonzero swapOrder shows only the main image; the second
                                // image's bytes are read but not displayed.
                                Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                            }
                        }
                    } else if (layoutType == 1) {
                        // In layout 1, sourceFlag 1 reads both files decrypted, from ownDir and
                        // bundleDir.
                        if (sourceFlag == 1) {
                            filePath = ownDir + "/." + itemId + ".png";
                            thumbPath = bundleDir + "/." + secondaryId + ".png";

                            imageBytes = loadDecryptedFile(filePath);
                            secondaryBytes = loadDecryptedFile(thumbPath);

                            if (imageBytes != null && secondaryBytes != null)
                            {
                                if (swapOrder == 0)
                                {
                                    if (orientation == 1)
                                    {
                                        Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                                        Glide.with(context).load(secondaryBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.customImage);
                                    } else {
                                        Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.customImage);
                                        Glide.with(context).load(secondaryBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                                    }
                                } else {
                                    Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                                }
                            }
                        } else {
                            // Any other sourceFlag reads the main image unencrypted from
                            // customDir, while the bundleDir image is still decrypted.
                            filePath = customDir + "/." + itemId + ".png";
                            thumbPath = bundleDir + "/." + secondaryId + ".png";

                            imageBytes = loadFile(filePath);
                            secondaryBytes = loadDecryptedFile(thumbPath);
                            if (imageBytes != null && secondaryBytes != null)
                            {
                                if (swapOrder == 0)
                                {
                                    if (orientation == 1)
                                    {
                                        Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                                        Glide.with(context).load(secondaryBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.customImage);
                                    } else {
                                        Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.customImage);
                                        Glide.with(context).load(secondaryBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                                    }
                                } else {
                                    Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                                }
                            }
                        }
                    } else if (layoutType == 2) {
                        // In layout 2, sourceFlag 1 decrypts the ownDir image and reads the
                        // otherDir image unencrypted.
                        if (sourceFlag == 1) {
                            filePath = ownDir + "/." + itemId + ".png";
                            thumbPath = otherDir + "/." + secondaryId + ".png";

                            imageBytes = loadDecryptedFile(filePath);
                            secondaryBytes = loadFile(thumbPath);
                            if (imageBytes != null && secondaryBytes != null)
                            {
                                if (swapOrder == 0)
                                {
                                    if (orientation == 1)
                                    {
                                        Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                                        Glide.with(context).load(secondaryBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.customImage);
                                    } else {
                                        Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.customImage);
                                        Glide.with(context).load(secondaryBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                                    }
                                } else {
                                    Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                                }
                            }
                        } else {
                            // Both files are read unencrypted here, from customDir and otherDir.
                            filePath = customDir + "/." + itemId + ".png";
                            thumbPath = otherDir + "/." + secondaryId + ".png";

                            imageBytes = loadFile(filePath);
                            secondaryBytes = loadFile(thumbPath);
                            if (imageBytes != null && secondaryBytes != null)
                            {
                                if (swapOrder == 0)
                                {
                                    if (orientation == 1)
                                    {
                                        Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                                        Glide.with(context).load(secondaryBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.customImage);
                                    } else {
                                        Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.customImage);
                                        Glide.with(context).load(secondaryBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                                    }
                                } else {
                                    Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                                }
                            }
                        }
                    } else {
                        // Any other layoutType shows a single unencrypted image, named by
                        // secondaryId, in the main view.
                        filePath = otherDir + "/." + secondaryId + ".png";
                        imageBytes = loadFile(filePath);

                        if (imageBytes != null) {
                            Glide.with(context).load(imageBytes).apply(requestOptions).transition(DrawableTransitionOptions.withCrossFade(fadeDuration)).into(ownHolder.image);
                        }
                    }
                } else {
                    // With no matching record, no image is loaded and the row shows only its title
                    // and id.
                    cursor.close();
                    database.close();
                }
            }

            // The listener is attached on every bind, including the id-1 and no-record cases, so
            // every item row opens the detail screen.
            ownHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // findViewById searches below the clicked container, so the title and id views
                    // must sit inside container_own_items.
                    TextView titleView = (TextView) v.findViewById(R.id.title_own);
                    selectedTitle = titleView.getText().toString();

                    TextView idTxt = (TextView) v.findViewById(R.id.own_id);
                    selectedId = idTxt.getText().toString();

                    // Both extras are passed as strings; the id is the text written from
                    // model.getId() during binding.
                    Intent intent = new Intent(context, ownSet.class);
                    intent.putExtra("id", selectedId);
                    intent.putExtra("name", selectedTitle);
                    // Starting an activity from a non-Activity context without a new-task flag
                    // throws, and this flag makes the call work for any Context passed in.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        }
    }

    /**
     * Caches the row's views so that binding needs no repeated lookups; image and customImage are
     * the two targets for Glide.
     */
    class ItemHolder extends RecyclerView.ViewHolder
    {
        protected ImageView image, customImage;
        protected TextView titleText, idText;
        protected LinearLayout container;
        protected ProgressBar progress;

        public ItemHolder(View itemView)
        {
            super(itemView);
            idText = (TextView) itemView.findViewById(R.id.own_id);
            titleText = (TextView) itemView.findViewById(R.id.title_own);
            image = (ImageView) itemView.findViewById(R.id.imgv_own);
            customImage = (ImageView) itemView.findViewById(R.id.imgv_own_custom);
            container = (LinearLayout) itemView.findViewById(R.id.container_own_items);
            progress = (ProgressBar)itemView.findViewById(R.id.o3_bar);

            // The font is loaded from assets for every new holder, not once per adapter.
            Typeface font = Typeface.createFromAsset(itemView.getContext().getAssets(), "fontsDefault/TheCrowGrunge.ttf");
            titleText.setTypeface(font);
        }
    }

    /**
     * Keeps the footer's spinner reference; onBindViewHolder binds nothing to it.
     */
    private static class FooterHolder extends RecyclerView.ViewHolder
    {
        private ProgressBar progressBar;

        private FooterHolder(View view)
        {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    public void clearCache()
    {
        // A null token removes every pending runnable, including the delayed gc calls from
        // onViewRecycled.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);

        // Glide requires clearMemory to run on the main thread, so clearCache must be called from
        // there.
        Glide.get(context).clearMemory();
        Runtime.getRuntime().gc();
    }

    public void clearItems()
    {
        // Followed by a full refresh, after which getItemCount returns 0.
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns null when the file is missing or when reading or decryption throws. A call made
     * before any bind has a null aesKey, and SecretKeySpec rejects that, so the result is also
     * null.
     */
    public byte[] loadDecryptedFile(String pathToFile)
    {
        byte[] bytes = null;
        File imgFile = new File(pathToFile);

        if (imgFile.exists())
        {
            // One allocation holds the whole encrypted file, sized from the file length.
            byte[] encrypted = new byte[(int) imgFile.length()];

            try
            {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(imgFile));
                int offset = 0;

                // Fills the buffer across short reads. For example, a 4096-byte file read in
                // chunks of 1024 and 3072 bytes ends with offset at 4096.
                do
                {
                    int read = in.read(encrypted, offset, (encrypted.length) - offset);
                    if (read == -1)
                    {
                        break;
                    }
                    offset += read;
                }
                while (offset < encrypted.length);

                in.close();
                // If the stream ended early, the buffer's unfilled tail stays zero and is
                // decrypted anyway, which usually causes a padding failure that leads to null.
                bytes = decrypt(aesKey,encrypted);
            }
            catch (Exception e)
            {
                // Errors are only printed, so callers see null and skip the Glide load.
                e.printStackTrace();
            }
        }

        return bytes;
    }

    /**
     * Same read as loadDecryptedFile but returns the raw bytes, for images stored unencrypted.
     */
    public byte[] loadFile(String pathToFile)
    {
        File imgFile = new File(pathToFile);

        if (imgFile.exists())
        {
            // An empty file gives a zero-length array: the single pass reads zero bytes and the
            // loop exits.
            byte[] bytes = new byte[(int) imgFile.length()];

            try
            {
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(imgFile));
                int offset = 0;

                // Keeps reading until the array is full or the stream reports end of file.
                do
                {
                    int read = in.read(bytes, offset, (bytes.length) - offset);
                    if (read == -1)
                    {
                        break;
                    }
                    offset += read;
                }
                while (offset < bytes.length);

                in.close();

                return bytes;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Reached when the file is missing or reading failed.
        return null;
    }
}
