/*
 * Shows a list of entries in a RecyclerView. A `PngEntry` becomes a product row (view type 0);
 * every other position becomes a progress footer. Binding copies each entry's fields into visible
 * and hidden TextViews, loads the thumbnail with Glide, and maps the rating to a star image. A
 * click on a row reads those TextViews back and starts the `Product` screen with them as intent
 * extras. `urlSuffix`, built from `AppGuard.decryptOrFail`, is appended to both image URLs.
 * `handler` is created with the product rows and later used by `onViewRecycled` and
 * `releaseResources`.
 */
package com.lorveza.animated.alwaysondisplay.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.lorveza.animated.alwaysondisplay.model.BaseEntry;
import com.lorveza.animated.alwaysondisplay.model.DefaultEntry;
import com.lorveza.animated.alwaysondisplay.model.PngEntry;
import com.lorveza.animated.alwaysondisplay.ui.Product;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public boolean bindingInProgress;
    /**
     * Refers to the spinner of the most recently created footer; each new footer holder overwrites
     * it.
     */
    public ProgressBar footerProgressBar;
    public AppGuard guard;
    /**
     * Recomputed on every bind and appended to both the thumbnail URL and the image URL.
     */
    public String urlSuffix;
    public RequestOptions glideOptions;
    /**
     * Scratch values shared by all binds; they are only meaningful inside a single
     * `onBindViewHolder` call.
     */
    public String dateText;
    public String rating;
    /**
     * Values of the row clicked last; the click listener fills them just before it builds the
     * intent.
     */
    private String clickedGifUrl;
    private String clickedTitle;
    private String clickedAddDate;
    private String clickedStars;
    private String clickedPngUrl;
    private String clickedFileSize;
    private String clickedInfo;
    private String clickedProductId;
    /**
     * The caller's list itself, not a copy, so `clearItems` empties the caller's list as well.
     */
    private List<BaseEntry> items;
    private Context context;
    /**
     * Null until the first product row holder is created.
     */
    private Handler handler;

    public ProductAdapter(final Context context, final List<BaseEntry> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items.
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(final int position) {
        // Stays -1 for entries that are neither `PngEntry` nor `DefaultEntry`;
        // `onCreateViewHolder` treats any type other than 0, including -1, as a footer.
        int viewType = -1;

        if (position < this.items.size()) {
            if (this.items.get(position) instanceof PngEntry && position < items.size()) {
                viewType = 0;
            } else if (this.items.get(position) instanceof DefaultEntry && position < items.size()) {
                viewType = 1;
            }
        }

        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.products_list, parent, false);
            // Each new product holder replaces this with a new Handler bound to the current
            // thread's looper; `releaseResources` can only cancel callbacks on the instance held
            // at that moment.
            handler = new Handler();
            holder = new ProductViewHolder(view);
            ((ProductViewHolder) holder).container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View clickedView) {
                    // The hidden text views of the row carry the data passed on to the detail screen
                    TextView clickedGifUrlTv = (TextView) clickedView.findViewById(R.id.gifurl);
                    clickedGifUrl = clickedGifUrlTv.getText().toString();

                    TextView clickedTitleTv = (TextView) clickedView.findViewById(R.id.title);
                    clickedTitle = clickedTitleTv.getText().toString();

                    TextView clickedAddDateTv = (TextView) clickedView.findViewById(R.id.tv_add_date);
                    clickedAddDate = clickedAddDateTv.getText().toString();

                    TextView clickedStarsTv = (TextView) clickedView.findViewById(R.id.ratetars);
                    clickedStars = clickedStarsTv.getText().toString();

                    TextView clickedPngUrlTv = (TextView) clickedView.findViewById(R.id.pngurl);
                    clickedPngUrl = clickedPngUrlTv.getText().toString();

                    TextView clickedFileSizeTv = (TextView) clickedView.findViewById(R.id.filesize);
                    clickedFileSize = clickedFileSizeTv.getText().toString();

                    TextView clickedInfoTv = (TextView) clickedView.findViewById(R.id.info);
                    clickedInfo = clickedInfoTv.getText().toString();

                    TextView clickedProductIdTv = (TextView) clickedView.findViewById(R.id.product_id);
                    clickedProductId = clickedProductIdTv.getText().toString();

                    // The `Product` screen receives eight string extras under these keys.
                    final Intent intent = new Intent(context, Product.class);
                    intent.putExtra("url", clickedGifUrl);
                    intent.putExtra("name", clickedTitle);
                    intent.putExtra("addDate", clickedAddDate);
                    intent.putExtra("stars", clickedStars);
                    intent.putExtra("pngUrl", clickedPngUrl);
                    intent.putExtra("fileSize", clickedFileSize);
                    intent.putExtra("info", clickedInfo);
                    intent.putExtra("productID", clickedProductId);
                    // Starting an activity from a context that is not an Activity requires
                    // `FLAG_ACTIVITY_NEW_TASK`.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_footer, parent, false);
            footerProgressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
            footerProgressBar.setIndeterminate(true);
            // Tints the indeterminate spinner black.
            footerProgressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_IN);
            holder = new ProgressViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof ProductViewHolder) {
            ((ProductViewHolder) holder).thumbnail.setImageDrawable(null);
            // `handler` is set whenever a `ProductViewHolder` exists, since both are created in
            // the same branch; a GC request is posted one second later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Runtime.getRuntime().gc();
                }
            }, 1000);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindingInProgress = false;

        if (holder instanceof ProductViewHolder) {
            // Resumes Glide if requests were paused, so thumbnails for newly bound rows start
            // loading.
            if (Glide.with(this.context).isPaused()) {
                Glide.with(this.context).resumeRequests();
            }
            // Rebuilt on every bind. Loads skip the memory cache, use Glide's automatic disk
            // caching, show the same placeholder on load and on error, and time out after 60000
            // ms.
            glideOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.placeholder2)
                    .error(R.drawable.placeholder2)
                    .timeout(60000);
            // `ProductViewHolder` is only created for view type 0, which is returned only for a
            // `PngEntry`, so this cast matches the holder.
            final PngEntry currentItem = (PngEntry) this.items.get(position);
            final ProductViewHolder productHolder = (ProductViewHolder) holder;
            guard = new AppGuard();
            // A fresh `AppGuard` on each bind; each of its two parts adds its plain text, or
            // "fail" if it cannot be decrypted.
            this.urlSuffix = guard.decryptOrFail("")
                    + guard.decryptOrFail("");

            // API 24 (N) added the flags overload of `Html.fromHtml`; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                productHolder.productId.setText(Html.fromHtml(currentItem.getId(), Html.FROM_HTML_MODE_LEGACY));
                productHolder.ratingText.setText(Html.fromHtml(currentItem.getRating(), Html.FROM_HTML_MODE_LEGACY));
                productHolder.info.setText(Html.fromHtml(currentItem.getDescription(), Html.FROM_HTML_MODE_LEGACY));
                productHolder.fileSize.setText(Html.fromHtml(currentItem.getFileSize(), Html.FROM_HTML_MODE_LEGACY));
                // The hidden `pngUrl` and `gifUrl` views keep the full URLs, with the suffix, for
                // the click listener to pass on.
                productHolder.pngUrl.setText(Html.fromHtml(currentItem.getThumbnailUrl() + this.urlSuffix, Html.FROM_HTML_MODE_LEGACY));
                productHolder.title.setText(Html.fromHtml(currentItem.getTitle(), Html.FROM_HTML_MODE_LEGACY));
                productHolder.gifUrl.setText(Html.fromHtml(currentItem.getImageUrl() + this.urlSuffix, Html.FROM_HTML_MODE_LEGACY));
                this.dateText = String.valueOf(Html.fromHtml(currentItem.getDate(), Html.FROM_HTML_MODE_LEGACY));
                this.rating = String.valueOf(Html.fromHtml(currentItem.getRating(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                productHolder.productId.setText(Html.fromHtml(currentItem.getId()));
                productHolder.ratingText.setText(Html.fromHtml(currentItem.getRating()));
                productHolder.info.setText(Html.fromHtml(currentItem.getDescription()));
                productHolder.fileSize.setText(Html.fromHtml(currentItem.getFileSize()));
                productHolder.pngUrl.setText(Html.fromHtml(currentItem.getThumbnailUrl() + this.urlSuffix));
                productHolder.title.setText(Html.fromHtml(currentItem.getTitle()));
                productHolder.gifUrl.setText(Html.fromHtml(currentItem.getImageUrl() + this.urlSuffix));
                this.dateText = String.valueOf(Html.fromHtml(currentItem.getDate()));
                this.rating = String.valueOf(Html.fromHtml(currentItem.getRating()));
            }

            // The same URL as the `pngUrl` text, but taken before HTML parsing.
            final Uri uri = Uri.parse(currentItem.getThumbnailUrl() + this.urlSuffix);
            Glide.with(context).load(uri).apply(glideOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(final Drawable resource, final Object model, final Target<Drawable> target, final DataSource dataSource, final boolean isFirstResource) {
                            // The row spinner is hidden whether the load succeeds or fails;
                            // returning false lets Glide still put the image or error drawable
                            // into the view.
                            productHolder.imageProgress.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(final GlideException e, final Object model, final Target<Drawable> target, final boolean isFirstResource) {
                            productHolder.imageProgress.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(productHolder.thumbnail);

            // Drops the last nine characters of the date text
            this.dateText = this.dateText.substring(0, this.dateText.length() - 9);

            productHolder.addDate.setText(this.dateText);

            // Parsing throws `NumberFormatException` when the rating text is not numeric.
            final Double rating = Double.valueOf(this.rating);
            // Buckets are half-open steps of 0.5, such as (3, 3.5]. For example, 3.2 gives
            // `star3_5` and exactly 4.0 gives `star4`. Zero, negatives, values above 5 and NaN
            // fail every test and fall through to `star0`.
            if (rating > 0 && rating <= 0.5) {
                productHolder.stars.setImageResource(R.drawable.star0_5);
            } else if (rating > 0.5 && rating <= 1) {
                productHolder.stars.setImageResource(R.drawable.star1);
            } else if (rating > 1 && rating <= 1.5) {
                productHolder.stars.setImageResource(R.drawable.star1_5);
            } else if (rating > 1.5 && rating <= 2) {
                productHolder.stars.setImageResource(R.drawable.star2);
            } else if (rating > 2 && rating <= 2.5) {
                productHolder.stars.setImageResource(R.drawable.star2_5);
            } else if (rating > 2.5 && rating <= 3) {
                productHolder.stars.setImageResource(R.drawable.star3);
            } else if (rating > 3 && rating <= 3.5) {
                productHolder.stars.setImageResource(R.drawable.star3_5);
            } else if (rating > 3.5 && rating <= 4) {
                productHolder.stars.setImageResource(R.drawable.star4);
            } else if (rating > 4 && rating <= 4.5) {
                productHolder.stars.setImageResource(R.drawable.star4_5);
            } else if (rating > 4.5 && rating <= 5) {
                productHolder.stars.setImageResource(R.drawable.star5);
            } else {
                productHolder.stars.setImageResource(R.drawable.star0);
            }
        }
    }

    /**
     * Cancels pending callbacks on the current handler, clears Glide's memory cache, then requests
     * a garbage collection.
     */
    public void releaseResources() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        Glide.get(context).clearMemory();
        Runtime.getRuntime().gc();
    }

    /**
     * Empties the shared list and redraws, after which `getItemCount` returns 0.
     */
    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    /**
     * Holds one product row; it loads a typeface from assets for every holder created and styles
     * the title and date with it.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder {
        private Typeface customFont;

        protected ImageView thumbnail;
        protected TextView title;
        protected TextView gifUrl;
        protected ProgressBar imageProgress;
        protected TextView pngUrl;
        protected TextView ratingText;
        protected TextView info;
        protected TextView fileSize;
        protected TextView productId;
        protected ImageView stars;
        protected TextView addDate;
        protected LinearLayout container;

        private ProductViewHolder(final View view) {
            super(view);
            this.customFont = Typeface.createFromAsset(view.getContext().getAssets(), "fontsDefault/TheCrowGrunge.ttf");
            this.thumbnail = (ImageView) view.findViewById(R.id.networkImageView);
            this.title = (TextView) view.findViewById(R.id.title);
            this.gifUrl = (TextView) view.findViewById(R.id.gifurl);
            this.stars = (ImageView) view.findViewById(R.id.iv_stars);
            this.addDate = (TextView) view.findViewById(R.id.tv_add_date);
            this.container = (LinearLayout) view.findViewById(R.id.containerProducts);
            this.imageProgress = (ProgressBar) view.findViewById(R.id.g3_bar);
            this.pngUrl = (TextView) view.findViewById(R.id.pngurl);
            this.ratingText = (TextView) view.findViewById(R.id.ratetars);
            this.info = (TextView) view.findViewById(R.id.info);
            this.fileSize = (TextView) view.findViewById(R.id.filesize);
            this.productId = (TextView) view.findViewById(R.id.product_id);
            this.title.setAllCaps(false);
            this.title.setTypeface(this.customFont);
            this.title.setTextSize(24);
            this.title.setTextColor(Color.parseColor("#000000"));
            this.addDate.setTypeface(this.customFont);
            this.addDate.setTextSize(18);
            view.setClickable(true);
        }
    }

    /**
     * Holds the footer row and its spinner.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        private ProgressViewHolder(final View view) {
            super(view);
            this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }
}
