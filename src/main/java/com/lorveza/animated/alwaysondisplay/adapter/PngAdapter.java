/*
 * Shows a list of animation cards with one footer row: entries whose item is a CardEntry get an
 * image card, and every other position gets a footer with a spinning progress bar. When a card is
 * bound, its text fields are filled from the entry, and the PNG and GIF addresses get urlSuffix
 * appended. Its preview image is loaded with Glide, and its rating picks a star image. When a card
 * is tapped, the values it shows are read back from its own TextViews and sent to DownloadPngs as
 * Intent extras. The Handler created with the first card holder is shared by onViewRecycled and
 * releaseResources.
 */
package com.lorveza.animated.alwaysondisplay.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorveza.animated.alwaysondisplay.R;
import com.lorveza.animated.alwaysondisplay.model.BaseCard;
import com.lorveza.animated.alwaysondisplay.model.CardEntry;
import com.lorveza.animated.alwaysondisplay.model.DefaultCard;
import com.lorveza.animated.alwaysondisplay.ui.DownloadPngs;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

/**
 * Chooses the holder type from the class of each list item rather than from a separate flag.
 * Several public fields are overwritten on every bind or create, so they only hold the values from
 * the most recent call.
 */
public class PngAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both hold the text of the last bound entry after HTML markup is stripped, and the date is
     * later cut down for display.
     */
    public String dateText;
    public String rating;
    /**
     * Points to the progress bar of the footer created most recently, because each footer
     * inflation replaces it.
     */
    public ProgressBar footerProgressBar;
    public RequestOptions glideOptions;
    public AppGuard guard;
    /**
     * Stays empty until the first card is bound, then holds the two decryptOrFail results joined
     * together.
     */
    public String urlSuffix = "";
    /**
     * Reset to 0 on every bind, so only the row at position 0 is ever marked selected.
     */
    public int selectedPosition;
    /**
     * The caller's list itself, not a copy, so clearItems also empties the list the caller holds.
     */
    private List<BaseCard> items;
    private Context context;
    /**
     * Only created when a card holder is inflated, so it is still null if only footers have been
     * created.
     */
    private Handler handler;
    /**
     * These fields receive the tapped card's values just before the Intent is built and keep them
     * afterwards.
     */
    private String gifUrl;
    private String title;
    private String addDate;
    private String rateStars;
    private String pngUrl;
    private String fileSize;
    private String info;
    private String productId;
    private String isDark;

    public PngAdapter( Context context, List<BaseCard> items ) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty here, but the other methods read the list without checking
        // for null.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Gives 0 for CardEntry and 1 for DefaultCard, and -1 for anything else or for a position
        // past the end; onCreateViewHolder treats 1 and -1 alike as the footer.
        int finalViewType = -1;

        if (position < items.size()) {
            if (items.get(position) instanceof CardEntry && position < items.size()) {
                finalViewType = 0;
            } else if (items.get(position) instanceof DefaultCard && position < items.size()) {
                finalViewType = 1;
            }
        }

        return finalViewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        RecyclerView.ViewHolder vh;
        View view;

        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.anims_list, parent, false);
            // Replaced each time a card holder is created, which also drops any delayed tasks
            // posted to the old one from later removal.
            handler = new Handler();
            vh = new AnimHolder(view);

            ((AnimHolder) vh).container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // v is the clicked container, so these lookups find the TextViews inside that
                    // card. Their text was set in onBindViewHolder, so the URLs read here already
                    // end with urlSuffix.
                    TextView gifUrlText = v.findViewById(R.id.a_gifurl);
                    gifUrl = gifUrlText.getText().toString();

                    TextView titleTextView = v.findViewById(R.id.a_title);
                    title = titleTextView.getText().toString();

                    TextView addDateText = v.findViewById(R.id.a_tv_add_date);
                    addDate = addDateText.getText().toString();

                    TextView stars = v.findViewById(R.id.a_ratetars);
                    rateStars = stars.getText().toString();

                    TextView url = v.findViewById(R.id.a_pngurl);
                    pngUrl = url.getText().toString();

                    TextView size = v.findViewById(R.id.a_filesize);
                    fileSize = size.getText().toString();

                    TextView infoText = v.findViewById(R.id.a_info);
                    info = infoText.getText().toString();

                    TextView productIdText = v.findViewById(R.id.a_product_id);
                    productId = productIdText.getText().toString();

                    TextView isDarkText = v.findViewById(R.id.a_isdark);
                    isDark = isDarkText.getText().toString();

                    // The extra keys must match what DownloadPngs reads: the GIF address goes
                    // under "url", and the title goes under "name".
                    Intent i = new Intent(context, DownloadPngs.class);

                    i.putExtra("url", gifUrl);
                    i.putExtra("name", title);
                    i.putExtra("addDate", addDate);
                    i.putExtra("stars", rateStars);
                    i.putExtra("pngUrl", pngUrl);
                    i.putExtra("fileSize", fileSize);
                    i.putExtra("info", info);
                    i.putExtra("productID", productId);
                    i.putExtra("isDark", isDark);

                    // Needed because the adapter's context may not be an Activity, and Android
                    // refuses to start an activity from a non-Activity context without this flag.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            });
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.anims_footer, parent, false);
            footerProgressBar = view.findViewById(R.id.a_progressBar1);
            footerProgressBar.setIndeterminate(true);
            // SRC_IN keeps the shape of the spinner's drawable and fills it with solid black.
            footerProgressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_IN);
            vh = new FooterHolder(view);
        }

        return vh;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled( holder );

        // Clearing the drawable releases the bitmap from the reused row. A garbage collection
        // request is then posted one second later through the shared handler, which is never null
        // here because a card holder has already been created.
        if (holder instanceof AnimHolder) {
            ((AnimHolder) holder).image.setImageDrawable( null );
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Runtime.getRuntime().gc();
                }
            }, 1000L);
        }
    }

    @Override
    public void onBindViewHolder( final RecyclerView.ViewHolder holder, int position ) {
        selectedPosition = 0;
        if ( holder instanceof AnimHolder ) {
            // Requests paused on this context, for example while scrolling, are resumed so the new
            // row can load.
            if (Glide.with(context).isPaused()) {
                Glide.with(context).resumeRequests();
            }

            // DATA caches the downloaded bytes on disk while skipping the in-memory cache. The
            // same placeholder is shown while loading and on error, and the request times out
            // after 60000 ms.
            glideOptions = new RequestOptions()
                    .diskCacheStrategy( DiskCacheStrategy.DATA ).skipMemoryCache(true)
                    .placeholder( R.drawable.placeholder2 )
                    .error( R.drawable.placeholder2 )
                    .timeout( 60000 );

            final CardEntry animEntry = (CardEntry) items.get( position );
            final AnimHolder animHolder = (AnimHolder) holder;

            holder.itemView.setSelected(selectedPosition == position);

            // A new AppGuard is built and both strings are decrypted again on every bind; if
            // decryptOrFail throws, binding the row fails.
            guard = new AppGuard();
            urlSuffix = guard.decryptOrFail( "YiWKvj02vMLRUlxf9kaeBarhZdMiAQ4Sjtddv4aliwY=" )
                    + guard.decryptOrFail( "H85KtD744O7KgqbWn1EfgdBvFQF2K66y0lSNHcd2hiHKkdGxqttR3fF5fK5uTXge3aa6Y5+RDCfIn7TNoQP6xw==" );

            // From API 24 (N) on, the two-argument fromHtml is used; earlier versions use the
            // one-argument form, and the text that results is the same.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                animHolder.productId.setText( Html.fromHtml( animEntry.getProductId(),
                        Html.FROM_HTML_MODE_LEGACY ) );
                animHolder.rating.setText( Html.fromHtml( animEntry.getRating(),
                        Html.FROM_HTML_MODE_LEGACY ) );
                animHolder.info.setText( Html.fromHtml( animEntry.getInfo(),
                        Html.FROM_HTML_MODE_LEGACY ) );
                animHolder.fileSize.setText( Html.fromHtml( animEntry.getFileSize(),
                        Html.FROM_HTML_MODE_LEGACY ) );
                // The hidden URL views get the suffix appended here, and this is the text the
                // click handler later reads back.
                animHolder.pngUrl.setText( Html.fromHtml( animEntry.getPngUrl() + urlSuffix,
                        Html.FROM_HTML_MODE_LEGACY ) );
                animHolder.title.setText( Html.fromHtml( animEntry.getTitle(),
                        Html.FROM_HTML_MODE_LEGACY ) );
                animHolder.gifUrl.setText( Html.fromHtml( animEntry.getGifUrl() + urlSuffix,
                        Html.FROM_HTML_MODE_LEGACY ) );
                dateText = String.valueOf( Html.fromHtml( animEntry.getAddDate(),
                        Html.FROM_HTML_MODE_LEGACY ) );
                rating = String.valueOf( Html.fromHtml( animEntry.getRating(),
                        Html.FROM_HTML_MODE_LEGACY ) );
            } else {
                animHolder.productId.setText( Html.fromHtml( animEntry.getProductId() ) );
                animHolder.rating.setText( Html.fromHtml( animEntry.getRating() ) );
                animHolder.info.setText( Html.fromHtml( animEntry.getInfo() ) );
                animHolder.fileSize.setText( Html.fromHtml( animEntry.getFileSize() ) );
                animHolder.pngUrl.setText( Html.fromHtml( animEntry.getPngUrl() + urlSuffix ) );
                animHolder.title.setText( Html.fromHtml( animEntry.getTitle() ) );
                animHolder.gifUrl.setText( Html.fromHtml( animEntry.getGifUrl() + urlSuffix ) );
                dateText = String.valueOf( Html.fromHtml( animEntry.getAddDate() ) );
                rating = String.valueOf( Html.fromHtml( animEntry.getRating() ) );
            }

            // The image address is the PNG URL with the same suffix appended, and it is parsed as
            // a Uri for Glide.
            Uri uri = Uri.parse( animEntry.getPngUrl() + urlSuffix );
            // The spinner is shown before loading starts; either listener callback hides it again.
            animHolder.progressBar.setVisibility( View.VISIBLE );

            Glide.with(context)
                    .load( uri )
                    .apply( glideOptions )
                    .listener( new RequestListener<Drawable>() {

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource, boolean isFirstResource) {
                            animHolder.progressBar.setVisibility( View.GONE );
                            // Returning false lets Glide go on and set the drawable, or the error
                            // placeholder, on the target.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model,
                                                    Target<Drawable> target, boolean isFirstResource) {
                            animHolder.progressBar.setVisibility( View.GONE );
                            return false;
                        }
                    })
                    .into( animHolder.image );

            // Drop the trailing 9 characters (time part) from the date
            dateText = dateText.substring( 0, dateText.length() - 9 );
            // For a 19-character value the first 10 characters remain, and a value shorter than 9
            // characters throws StringIndexOutOfBoundsException.
            animHolder.addDate.setText( dateText );

            // Text that is not a number makes valueOf throw NumberFormatException and stops the
            // bind.
            Double rate = Double.valueOf( rating );

            // Each band covers half a star and excludes its lower edge: a rating of 3.2 fails
            // every test up to (3, 3.5] and shows star3_5, while exactly 3.0 shows star3.
            if (rate > 0d && rate <= 0.5) {
                animHolder.starsImage.setImageResource( R.drawable.star0_5 );
            } else if (rate > 0.5 && rate <= 1d) {
                animHolder.starsImage.setImageResource( R.drawable.star1 );
            } else if (rate > 1d && rate <= 1.5) {
                animHolder.starsImage.setImageResource( R.drawable.star1_5 );
            } else if (rate > 1.5 && rate <= 2d) {
                animHolder.starsImage.setImageResource( R.drawable.star2 );
            } else if (rate > 2d && rate <= 2.5) {
                animHolder.starsImage.setImageResource( R.drawable.star2_5 );
            } else if (rate > 2.5d && rate <= 3d) {
                animHolder.starsImage.setImageResource( R.drawable.star3 );
            } else if (rate > 3d && rate <= 3.5) {
                animHolder.starsImage.setImageResource( R.drawable.star3_5 );
            } else if (rate > 3.5d && rate <= 4d) {
                animHolder.starsImage.setImageResource( R.drawable.star4 );
            } else if (rate > 4d && rate <= 4.5) {
                animHolder.starsImage.setImageResource( R.drawable.star4_5 );
            } else if (rate > 4.5 && rate <= 5d) {
                animHolder.starsImage.setImageResource( R.drawable.star5 );
            } else {
                // Reached for zero, negative values, values above 5, and NaN, because every
                // comparison with NaN is false.
                animHolder.starsImage.setImageResource( R.drawable.star0 );
            }
        }
    }

    /**
     * Cancels any pending garbage collection tasks first, then clears Glide's memory cache, which
     * Glide only allows on the main thread.
     */
    public void releaseResources() {
        if( handler != null ) {
            handler.removeCallbacksAndMessages( null );
        }

        Glide.get( context ).clearMemory();
        Runtime.getRuntime().gc();
    }

    /**
     * Holds the views of one card, including the hidden text fields the click handler reads back.
     */
    class AnimHolder extends RecyclerView.ViewHolder {

        protected ImageView image;
        protected LinearLayout container;
        protected TextView gifUrl;
        protected ImageView starsImage;
        protected TextView addDate;
        protected TextView title;
        protected TextView rating;
        protected TextView info;
        protected TextView fileSize;
        protected TextView pngUrl;
        protected TextView productId;
        private Typeface typeface;
        private ProgressBar progressBar;

        private AnimHolder( View v ) {
            super( v );

            // The typeface is loaded from the assets folder again for every holder that is
            // created.
            AssetManager mgr = v.getContext().getAssets();
            typeface = Typeface.createFromAsset( mgr, "fontsDefault/TheCrowGrunge.ttf");

            image = v.findViewById( R.id.a_networkImageView );
            title = v.findViewById( R.id.a_title );
            gifUrl = v.findViewById( R.id.a_gifurl );
            starsImage = v.findViewById( R.id.a_iv_stars );
            addDate = v.findViewById( R.id.a_tv_add_date );
            container = v.findViewById( R.id.anims_container );
            progressBar =  v.findViewById( R.id.a3_bar );
            pngUrl = v.findViewById( R.id.a_pngurl );
            rating = v.findViewById( R.id.a_ratetars );
            info = v.findViewById( R.id.a_info );
            fileSize = v.findViewById( R.id.a_filesize );
            productId = v.findViewById( R.id.a_product_id );

            title.setAllCaps( false );
            title.setTypeface( typeface );
            title.setTextSize( 24 );
            title.setTextColor( Color.parseColor("#000000") );

            addDate.setTypeface( typeface );
            addDate.setTextSize(18);

            // Makes the row itself clickable, while the click listener is attached to the
            // container inside it.
            v.setClickable( true );
        }
    }

    /**
     * Static because it uses no adapter state; it only finds the same progress bar that
     * footerProgressBar refers to.
     */
    private static class FooterHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        private FooterHolder( View v ) {
            super( v );
            progressBar = v.findViewById( R.id.a_progressBar1 );
        }
    }

    /**
     * Empties the shared list and redraws every row, which leaves the adapter with no rows, not
     * even the footer.
     */
    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }
}
