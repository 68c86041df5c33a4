/*
 * Binds a mixed list of product records and loading-footer records to a RecyclerView, turning
 * ProductModel entries into cards and DefaultRecord entries into a spinning footer.
 * getItemViewType picks the layout, onCreateViewHolder inflates it, and onBindViewHolder copies
 * every product field into the card's TextViews and loads two images with Glide. Tapping a card
 * reads those TextViews back and opens comProduct with the values as Intent extras, so the bound
 * text is what drives the detail screen. Recycling and release() clear images, ask for garbage
 * collection and flush Glide's memory cache.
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
import com.lorveza.animated.alwaysondisplay.model.BaseRecord;
import com.lorveza.animated.alwaysondisplay.model.DefaultRecord;
import com.lorveza.animated.alwaysondisplay.model.ProductModel;
import com.lorveza.animated.alwaysondisplay.ui.comProduct;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import static android.text.Html.FROM_HTML_MODE_LEGACY;

public class ProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * These twelve fields are refilled on every card tap from the tapped card's TextViews, just
     * before being put into the Intent, so they only hold the most recently tapped card.
     */
    private String gifUrl;
    private String title;
    private String addDate;
    private String rateStars;
    private String pngUrl;
    private String fileSize;
    private String productId;
    private String isDark;
    private String isFlip;
    private String apngFlag;
    private String agifFlag;
    private String animationName;
    /**
     * The caller's list is stored as is, so the adapter and the caller share one list;
     * clearProducts empties it for both.
     */
    private List<BaseRecord> products;
    private Context context;
    /**
     * Rebuilt on every product bind and then shared by all Glide requests made in that bind.
     */
    public RequestOptions glideOptions;
    /**
     * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
     */
    private static final int PRODUCT=0, PROGRESS=1;
    /**
     * Reset to 0 at the start of every bind, so only the item at position 0 is ever marked
     * selected.
     */
    public int selectedPosition;
    /**
     * Built from two guard calls in each bind and appended to the PNG, APNG and AGIF URL strings
     * before they are shown or loaded.
     */
    public String suffix;
    /**
     * Holds the progress bar of the footer view inflated most recently; each new footer replaces
     * it.
     */
    public ProgressBar footerProgress;
    public AppGuard guard;
    /**
     * Scratch values written during a bind and read later in the same bind; they keep the last
     * bound item's values afterwards.
     */
    public String dateText;
    public String rating;
    /**
     * Created only when a product view is inflated, so it is null until the first product holder
     * exists; onViewRecycled only uses it for product holders.
     */
    private Handler handler;
    /**
     * Keeps a reference to the given list and context; the context is used for Glide, for the
     * Intent and for starting the activity.
     */
    public ProductsAdapter(Context context, List<BaseRecord> models){
        this.products=models;
        this.context=context;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows nothing rather than failing.
        return products != null ? products.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Stays -1 for a position past the end or an item that is neither ProductModel nor
        // DefaultRecord; onCreateViewHolder treats any such value like PROGRESS.
        int type=-1;
        if(position < products.size())
        {
            if(products.get(position) instanceof ProductModel && position < products.size()) {
                type=PRODUCT;
            } else if(products.get(position) instanceof DefaultRecord && position < products.size()){
                type=PROGRESS;
            }
        }
        return type;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewTypes) {
        RecyclerView.ViewHolder viewHolder;

        // Only PRODUCT gets a card; every other type, including -1, falls through to the footer
        // layout.
        if(viewTypes == PRODUCT) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.products_list, parent, false);
            // A new Handler replaces the old one on every product inflation; release() removes
            // callbacks only from the one stored last.
            handler = new Handler();
            viewHolder = new ProductViewHolder(view);

            ((ProductViewHolder) viewHolder).productsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Values are read back from the card's text rather than from the model, so the
                    // Intent carries exactly what was bound, including the suffix appended to the
                    // PNG, APNG and AGIF texts.
                    TextView TV_gifUrl = (TextView) view.findViewById(R.id.gifurl);
                    ProductsAdapter.this.gifUrl = TV_gifUrl.getText().toString();

                    TextView TV_title = (TextView) view.findViewById(R.id.title);
                    ProductsAdapter.this.title = TV_title.getText().toString();

                    TextView TV_addDate = (TextView) view.findViewById(R.id.tv_add_date);
                    ProductsAdapter.this.addDate = TV_addDate.getText().toString();

                    TextView TV_stars = (TextView) view.findViewById(R.id.ratetars);
                    ProductsAdapter.this.rateStars = TV_stars.getText().toString();

                    TextView TV_pngUrl = (TextView) view.findViewById(R.id.pngurl);
                    ProductsAdapter.this.pngUrl = TV_pngUrl.getText().toString();

                    TextView TV_fileSize = (TextView) view.findViewById(R.id.filesize);
                    ProductsAdapter.this.fileSize = TV_fileSize.getText().toString();

                    TextView TV_productId = (TextView) view.findViewById(R.id.product_id);
                    ProductsAdapter.this.productId = TV_productId.getText().toString();

                    TextView TV_isdark = (TextView) view.findViewById(R.id.product_isdark);
                    ProductsAdapter.this.isDark = TV_isdark.getText().toString();

                    TextView TV_isflip = (TextView) view.findViewById(R.id.product_isflip);
                    ProductsAdapter.this.isFlip = TV_isflip.getText().toString();

                    TextView TV_apngFlag = (TextView) view.findViewById(R.id.product_apng);
                    ProductsAdapter.this.apngFlag = TV_apngFlag.getText().toString();

                    TextView TV_agifFlag = (TextView) view.findViewById(R.id.product_agif);
                    ProductsAdapter.this.agifFlag = TV_agifFlag.getText().toString();

                    TextView TV_animationName = (TextView) view.findViewById(R.id.product_aname);
                    ProductsAdapter.this.animationName = TV_animationName.getText().toString();

                    // Extra keys must match what comprProduct reads; the animation id text goes
                    // under "aid" and the title under "name".
                    Intent intent = new Intent(context, comProduct.class);
                    intent.putExtra("aid", gifUrl);
                    intent.putExtra("name", title);
                    intent.putExtra("addDate", addDate);
                    intent.putExtra("stars", rateStars);
                    intent.putExtra("pngUrl", pngUrl);
                    intent.putExtra("fileSize", fileSize);
                    intent.putExtra("productID", productId);
                    intent.putExtra("isdark", isDark);
                    intent.putExtra("isflip", isFlip);
                    intent.putExtra("apng", apngFlag);
                    intent.putExtra("agif", agifFlag);
                    intent.putExtra("aname", animationName);
                    // Needed because the stored context may not be an Activity, and starting an
                    // activity from a non-Activity context requires a new task flag.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                }
            });

        } else {

            // Footer rows get an indeterminate spinner with no data bound; onBindViewHolder does
            // nothing for this holder type.
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_footer, parent, false);
            footerProgress = (ProgressBar) view.findViewById(R.id.progressBar1);
            footerProgress.setIndeterminate(true);
            // SRC_IN keeps the spinner's shape and replaces its color with solid black.
            footerProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_IN);
            viewHolder = new ProgressViewHolder(view);

        }

        return viewHolder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        // Footer holders carry no images, so only product holders need clearing.
        if(holder instanceof ProductViewHolder) {
            ProductViewHolder productHolder = (ProductViewHolder) holder;
            // Clear ImageView without destroying
            productHolder.image.setImageBitmap(null);
            productHolder.customImage.setImageBitmap(null);

            // Asks for garbage collection one second after each product recycle; several recycles
            // in a row queue several requests.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Runtime.getRuntime().gc();
                }

            }, 1000);

        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // Runs for every holder, so the selection check below is true only when binding position
        // 0.
        this.selectedPosition = 0;
        if(holder instanceof ProductViewHolder) {

            // Resumes Glide requests if they were paused for this context, so the loads below are
            // not held back.
            if (Glide.with(context).isPaused()) {
                Glide.with(context).resumeRequests();
            }

            // Disk cache on, memory cache skipped, the same placeholder for loading and error, and
            // a 60000 ms (one minute) timeout.
            glideOptions = new RequestOptions
                    ().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).skipMemoryCache(true).placeholder(com.lorveza.animated.alwaysondisplay.R.drawable.placeholder2).error(com.lorveza.animated.alwaysondisplay.R.drawable.placeholder2).timeout(60000);

            final ProductModel product = (ProductModel) products.get(position);

            final ProductViewHolder productViewHolder = (ProductViewHolder) holder;

            boolean isSelected = (this.selectedPosition == position);
            holder.itemView.setSelected(isSelected);
            guard = new AppGuard();
            // The suffix is rebuilt from two guard calls on every bind and reused for every URL in
            // this bind.
            suffix = guard.decryptOrFail("");
            suffix += guard.decryptOrFail("");

            // Android N and later take an explicit mode flag; older versions only have the
            // one-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                productViewHolder.productIdView.setText(Html.fromHtml(product.getProductId(), FROM_HTML_MODE_LEGACY));
                productViewHolder.ratingView.setText(Html.fromHtml(product.getRating(), FROM_HTML_MODE_LEGACY));
                productViewHolder.fileSizeView.setText(Html.fromHtml(product.getFileSize(), FROM_HTML_MODE_LEGACY));
                // Only the three URL fields get the suffix; the other texts are bound as parsed
                // HTML unchanged.
                productViewHolder.pngUrlView.setText(Html.fromHtml(product.getPngUrl() + suffix, FROM_HTML_MODE_LEGACY));
                productViewHolder.titleView.setText(Html.fromHtml(product.getTitle(), FROM_HTML_MODE_LEGACY));
                productViewHolder.gifUrlView.setText(Html.fromHtml(product.getAnimId(), FROM_HTML_MODE_LEGACY));
                productViewHolder.isDarkView.setText(Html.fromHtml(product.getIsDark(), FROM_HTML_MODE_LEGACY));
                productViewHolder.isFlipView.setText(Html.fromHtml(product.getIsFlip(), FROM_HTML_MODE_LEGACY));
                productViewHolder.apngView.setText(Html.fromHtml(product.getApngUrl() + suffix, FROM_HTML_MODE_LEGACY));
                productViewHolder.agifView.setText(Html.fromHtml(product.getAgifUrl() + suffix, FROM_HTML_MODE_LEGACY));
                productViewHolder.animationNameView.setText(Html.fromHtml(product.getAnimName(), FROM_HTML_MODE_LEGACY));

                // Date and rating are kept as plain strings for the date trimming and star mapping
                // further down.
                dateText = String.valueOf(Html.fromHtml(product.getDate(),FROM_HTML_MODE_LEGACY));
                rating = String.valueOf(Html.fromHtml(product.getRating(),FROM_HTML_MODE_LEGACY));
            } else {
                productViewHolder.productIdView.setText(Html.fromHtml(product.getProductId()));
                productViewHolder.ratingView.setText(Html.fromHtml(product.getRating()));
                productViewHolder.fileSizeView.setText(Html.fromHtml(product.getFileSize()));
                productViewHolder.pngUrlView.setText(Html.fromHtml(product.getPngUrl() + suffix));
                productViewHolder.titleView.setText(Html.fromHtml(product.getTitle()));
                productViewHolder.gifUrlView.setText(Html.fromHtml(product.getAnimId()));
                productViewHolder.isDarkView.setText(Html.fromHtml(product.getIsDark()));
                productViewHolder.isFlipView.setText(Html.fromHtml(product.getIsFlip()));
                productViewHolder.apngView.setText(Html.fromHtml(product.getApngUrl() + suffix));
                productViewHolder.agifView.setText(Html.fromHtml(product.getAgifUrl() + suffix));
                productViewHolder.animationNameView.setText(Html.fromHtml(product.getAnimName()));
                dateText = String.valueOf(Html.fromHtml(product.getDate()));
                rating = String.valueOf(Html.fromHtml(product.getRating()));
            }

            // The same suffixed strings shown in the hidden TextViews are parsed into the URIs
            // Glide loads.
            Uri pngUri = Uri.parse(product.getPngUrl() + suffix);
            Uri apngUri = Uri.parse(product.getApngUrl() + suffix);

            // Both flags must be integer text; anything else makes Integer.valueOf throw and the
            // bind fails.
            int isFlip = Integer.valueOf(product.getIsFlip());
            int isDark = Integer.valueOf(product.getIsDark());

            // A flip value of 0 loads both images; any other value loads only the PNG and empties
            // the second view.
            if(isFlip==0){

                    // With dark set to 1 the PNG goes into image and the APNG into customImage;
                    // any other dark value swaps the two views.
                    if(isDark==1){

                        // Only the PNG request hides the loading bar, on success or failure;
                        // returning false lets Glide still set the resource or the error drawable.
                        Glide.with(context).load(pngUri)
                                .apply(glideOptions)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        productViewHolder.loadingBar.setVisibility(View.GONE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        productViewHolder.loadingBar.setVisibility(View.GONE);
                                        return false;
                                    }
                                })
                                .into(productViewHolder.image);

                        Glide.with(context).load(apngUri)
                                .apply(glideOptions)
                                .into(productViewHolder.customImage);

                    }else {

                        // Same two loads with the targets swapped: the PNG, which hides the
                        // loading bar, now goes into customImage and the APNG into image.
                        Glide.with(context).load(pngUri)
                                .apply(glideOptions)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        productViewHolder.loadingBar.setVisibility(View.GONE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        productViewHolder.loadingBar.setVisibility(View.GONE);
                                        return false;
                                    }
                                })
                                .into(productViewHolder.customImage);

                        Glide.with(context).load(apngUri)
                                .apply(glideOptions)
                                .into(productViewHolder.image);

                    }
            }else{

                // Clearing cancels any Glide request left on this recycled view from an earlier
                // bind, and the null drawable leaves it blank.
                Glide.with(context).clear(productViewHolder.customImage);
                productViewHolder.customImage.setImageDrawable(null);
                Glide.with(context).load(pngUri)
                        .apply(glideOptions)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                productViewHolder.loadingBar.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                productViewHolder.loadingBar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(productViewHolder.image);
            }


            // Cut the last 9 characters off the date text
            dateText=dateText.substring(0,dateText.length()-9);
            // The date text from the line above has lost its last 9 characters, so a 19-character
            // date keeps its first 10; a text shorter than 9 characters makes substring throw.
            productViewHolder.addDateView.setText(dateText);

            // The rating must be numeric text, or Double.valueOf throws a NumberFormatException.
            Double ratingValue = Double.valueOf(rating);
                // Maps the rating to half-star images, each range open below and closed above: 3.2
                // falls in (3.0, 3.5] and shows star3_5, and exactly 3.0 shows star3.
                if (ratingValue > 0 && ratingValue <= 0.5) {
                    productViewHolder.starsImage.setImageResource(R.drawable.star0_5);
                } else if (ratingValue > 0.5 && ratingValue <= 1.0) {
                    productViewHolder.starsImage.setImageResource(R.drawable.star1);
                } else if (ratingValue > 1.0 && ratingValue <= 1.5) {
                    productViewHolder.starsImage.setImageResource(R.drawable.star1_5);
                } else if (ratingValue > 1.5 && ratingValue <= 2.0) {
                    productViewHolder.starsImage.setImageResource(R.drawable.star2);
                } else if (ratingValue > 2.0 && ratingValue <= 2.5) {
                    productViewHolder.starsImage.setImageResource(R.drawable.star2_5);
                } else if (ratingValue > 2.5 && ratingValue <= 3.0) {
                    productViewHolder.starsImage.setImageResource(R.drawable.star3);
                } else if (ratingValue > 3.0 && ratingValue <= 3.5) {
                    productViewHolder.starsImage.setImageResource(R.drawable.star3_5);
                } else if (ratingValue > 3.5 && ratingValue <= 4.0) {
                    productViewHolder.starsImage.setImageResource(R.drawable.star4);
                } else if (ratingValue > 4.0 && ratingValue <= 4.5) {
                    productViewHolder.starsImage.setImageResource(R.drawable.star4_5);
                } else if (ratingValue > 4.5 && ratingValue <= 5.0) {
                    productViewHolder.starsImage.setImageResource(R.drawable.star5);
                } else {
                    productViewHolder.starsImage.setImageResource(R.drawable.star0);
                }


        }

    }

    /**
     * Meant to be called when the list is torn down; passing null removes every pending callback
     * on the stored handler.
     */
    public void release(){
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Glide requires clearMemory to run on the main thread, so release() must be called from
        // there.
        Glide.get(context).clearMemory();
        Runtime.getRuntime().gc();
    }

    /**
     * Looks up every view of a product card once and styles the title and date, so binding only
     * sets text and images.
     */
    class ProductViewHolder extends RecyclerView.ViewHolder {

        protected ImageView image;
        protected ImageView customImage;
        protected TextView titleView;
        protected TextView gifUrlView;
        protected ImageView starsImage;
        protected TextView addDateView;
        protected LinearLayout productsContainer;
        protected ProgressBar loadingBar;
        protected TextView pngUrlView;
        protected TextView ratingView;
        protected TextView fileSizeView;
        protected TextView productIdView;
        protected TextView isDarkView;
        protected TextView isFlipView;
        protected TextView apngView;
        protected TextView agifView;
        protected TextView animationNameView;
        private Typeface font;

        private ProductViewHolder(View v) {

            super(v);

            // Loads the typeface from assets anew for each holder; a missing asset file makes the
            // constructor throw.
            font = Typeface.createFromAsset(v.getContext().getAssets(), "fontsDefault/TheCrowGrunge.ttf");

            image = (ImageView) v.findViewById(R.id.networkImageView);
            customImage = (ImageView) v.findViewById(R.id.networkImageView_custom);
            titleView = (TextView) v.findViewById(R.id.title);
            gifUrlView = (TextView) v.findViewById(R.id.gifurl);
            starsImage = (ImageView) v.findViewById(R.id.iv_stars);
            addDateView = (TextView) v.findViewById(R.id.tv_add_date);
            productsContainer = (LinearLayout) v.findViewById(R.id.containerProducts);
            loadingBar = (ProgressBar) v.findViewById(R.id.g3_bar);
            pngUrlView = (TextView) v.findViewById(R.id.pngurl);
            ratingView = (TextView) v.findViewById(R.id.ratetars);
            fileSizeView = (TextView) v.findViewById(R.id.filesize);
            productIdView = (TextView) v.findViewById(R.id.product_id);
            isDarkView = (TextView) v.findViewById(R.id.product_isdark);
            isFlipView = (TextView) v.findViewById(R.id.product_isflip);
            apngView = (TextView) v.findViewById(R.id.product_apng);
            agifView = (TextView) v.findViewById(R.id.product_agif);
            animationNameView = (TextView) v.findViewById(R.id.product_aname);

            // Title text is forced to mixed case, size 24 and black; the date only gets the font
            // and size 18.
            titleView.setAllCaps(false);
            titleView.setTypeface(font);
            titleView.setTextSize(24);
            titleView.setTextColor(Color.parseColor("#000000"));

            addDateView.setTypeface(font);
            addDateView.setTextSize(18);

            // The whole row is clickable, but the tap handler is attached to productsContainer
            // alone.
            v.setClickable(true);

        }
    }

    /**
     * Holds the footer's spinner; the adapter styles that spinner through footerProgress in
     * onCreateViewHolder.
     */
    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        private ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    /**
     * Empties the shared list and redraws everything; a null list is left alone and nothing is
     * redrawn.
     */
    public void clearProducts()
    {
        if(products != null) {
            products.clear();
            notifyDataSetChanged();
        }
    }

}
