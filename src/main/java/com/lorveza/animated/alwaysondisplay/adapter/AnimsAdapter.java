/*
 * Binds a list of animation entries, with footer rows, into a RecyclerView. Rows of type 0 show a
 * Glide-loaded thumbnail, a title, a trimmed date, a star image chosen from the rating and a D/T
 * marker. Each row also stores its hidden fields in invisible TextViews. A tap reads those
 * TextViews back and starts DownloadAnims with them as extras. Any other row type gets a footer
 * with a spinning progress bar. Recycling clears thumbnails and schedules garbage collection on a
 * shared Handler, and release cancels that work and clears Glide's memory cache.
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
import com.lorveza.animated.alwaysondisplay.model.AnimationModel;
import com.lorveza.animated.alwaysondisplay.model.BaseModel;
import com.lorveza.animated.alwaysondisplay.model.DefaultModel;
import com.lorveza.animated.alwaysondisplay.ui.DownloadAnims;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class AnimsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private Context context;
    private List<BaseModel> items;
    /**
     * Reset to 0 on every bind, so only the row at position 0 is ever marked selected.
     */
    public  int selectedPosition;
    private String gifUrl;
    private String addDate;
    /**
     * dateText, rating and isDark are shared by all rows. Each bind overwrites them with the bound
     * row's values, and a row click also overwrites isDark.
     */
    public  String dateText;
    private String title;
    public String rating;
    private String stars;
    private String pngUrl;
    private String fileSize;
    private String info;
    private String productId;
    private String isDark;
    public AppGuard decoder;
    /**
     * Rebuilt from two decoder calls on every bind. It is appended to both the png and the gif URL
     * before they are shown and loaded.
     */
    public  String urlSuffix ="";
    /**
     * Holds the progress bar of the most recently created footer only.
     */
    public ProgressBar footerBar;
    public RequestOptions imageOptions;
    /**
     * Created whenever an animation row holder is made. It runs the delayed collection requests
     * posted in onViewRecycled.
     */
    public Handler handler;


    /**
     * Keeps the caller's list object itself, so clearItems empties the caller's list as well.
     */
    public AnimsAdapter(final Context c, final List<BaseModel> items) {

        this.items = items;
        this.context = c;
    }



    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {

        // The result stays -1 for positions past the end and for models of neither type.
        // onCreateViewHolder builds a footer for any type other than 0.
        int viewType = -1;

        if (position < items.size()) {

            if (items.get(position) instanceof AnimationModel && position < items.size()) {
                viewType = 0;

            } else if (items.get(position) instanceof DefaultModel && position < items.size()) {
                viewType = 1;
            }
        }

        return viewType;
    }

    @Override
    public  RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        RecyclerView.ViewHolder holder;
        if (viewType == 0) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View layoutView = inflater.inflate(R.layout.anims_list, parent, false);
            handler = new Handler();
            AnimViewHolder animHolder = new AnimViewHolder(layoutView);
            holder = animHolder;
            // Extras are read back from the tapped row's TextViews, not from the model. They match
            // what onBindViewHolder wrote, with urlSuffix already on url and pngUrl. The clicked
            // view is the container, so these lookups only find TextViews inside it.
            animHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                                TextView gifUrlView = view.findViewById(R.id.a_gifurl);
                                gifUrl= gifUrlView.getText().toString();
                                TextView titleView = view.findViewById(R.id.a_title);
                                title= titleView.getText().toString();
                                TextView addDateView = view.findViewById(R.id.a_tv_add_date);
                                addDate= addDateView.getText().toString();
                                TextView starsView = view.findViewById(R.id.a_ratetars);
                                stars= starsView.getText().toString();
                                TextView pngUrlView = view.findViewById(R.id.a_pngurl);
                                pngUrl= pngUrlView.getText().toString();
                                TextView fileSizeView = view.findViewById(R.id.a_filesize);
                                fileSize= fileSizeView.getText().toString();
                                TextView infoView = view.findViewById(R.id.a_info);
                                info= infoView.getText().toString();
                                TextView productIdView = view.findViewById(R.id.a_product_id);
                                productId= productIdView.getText().toString();
                                TextView isDarkView = view.findViewById(R.id.a_isdark);
                                isDark= isDarkView.getText().toString();

                                Intent intent = new Intent(context, DownloadAnims.class);
                                   intent.putExtra("url", gifUrl);
                                   intent.putExtra("name", title);
                                   intent.putExtra("addDate", addDate);
                                   intent.putExtra("stars", stars);
                                   intent.putExtra("pngUrl", pngUrl);
                                   intent.putExtra("fileSize", fileSize);
                                   intent.putExtra("info", info);
                                   intent.putExtra("productID", productId);
                                   intent.putExtra("isDark", isDark);
                                   // The adapter's context need not be an Activity, and starting
                                   // an activity from a non-Activity context requires this flag.
                                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                   context.startActivity(intent);

                  }
            });
        } else {

            final View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.anims_footer, parent, false);
            footerBar = layoutView.findViewById(R.id.a_progressBar1);
            footerBar.setIndeterminate(true);
            // Tints the indeterminate spinner black regardless of theme.
            footerBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#000000"), PorterDuff.Mode.SRC_IN);

            holder = new FooterViewHolder(layoutView);
        }


         return holder;
    }

    class AnimViewHolder extends RecyclerView.ViewHolder   {
        protected TextView titleView;
        protected TextView gifUrlView;
        private Typeface typeface;
        private ProgressBar loadingBar;
        protected TextView addDateView;
        private TextView isDarkView;
        private TextView isDarkTitleView;
        protected TextView productIdView;
        protected TextView infoView;
        protected TextView starsTextView;
        protected TextView pngUrlView;
        protected TextView fileSizeView;
        protected ImageView thumbnail;
        protected ImageView starsImage;
        protected LinearLayout container;


        /**
         * Loads the font from assets for each new holder and fixes title and date styling once, so
         * binding only has to set text.
         */
        private AnimViewHolder(final View itemView)   {

            super(itemView);
            typeface = Typeface.createFromAsset(itemView.getContext().getAssets(), "fontsDefault/TheCrowGrunge.ttf");
            thumbnail =  itemView.findViewById(R.id.a_networkImageView);
            titleView = itemView.findViewById(R.id.a_title);
            gifUrlView = itemView.findViewById(R.id.a_gifurl);
            starsImage = itemView.findViewById(R.id.a_iv_stars);
            addDateView = itemView.findViewById(R.id.a_tv_add_date);
            container = itemView.findViewById(R.id.anims_container);
            loadingBar = itemView.findViewById(R.id.a3_bar);
            pngUrlView = itemView.findViewById(R.id.a_pngurl);
            starsTextView = itemView.findViewById(R.id.a_ratetars);
            infoView = itemView.findViewById(R.id.a_info);
            fileSizeView = itemView.findViewById(R.id.a_filesize);
            productIdView = itemView.findViewById(R.id.a_product_id);
            isDarkView = itemView.findViewById(R.id.a_isdark);
            isDarkTitleView = itemView.findViewById(R.id.a_isdark_title);

            titleView.setAllCaps(false);
            titleView.setTypeface(typeface);
            titleView.setTextSize(24F);
            titleView.setTextColor(Color.parseColor("#000000"));
            addDateView.setTypeface(typeface);
            addDateView.setTextSize(18F);

            itemView.setClickable(true);

        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder
    {
        private ProgressBar loadingBar;

        private FooterViewHolder(final View view) {

            super(view);

            loadingBar =  view.findViewById(R.id.a_progressBar1);
        }
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder)
    {
        super.onViewRecycled(holder);
            if (holder instanceof AnimViewHolder)
            {
                    ((AnimViewHolder) holder).thumbnail.setImageBitmap(null);
                 // Every recycle queues another collection request 1000 ms later. release removes
                 // any still pending.
                 handler.postDelayed(new Runnable() {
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

        selectedPosition=0;
        if (holder instanceof AnimViewHolder) {

            // Resumes Glide if it is paused, so this row's thumbnail request actually runs.
            if (Glide.with(context).isPaused())
                Glide.with(context).resumeRequests();
            // Skips the memory cache but lets Glide choose disk caching. The same placeholder
            // covers both loading and failure, with a 60000 ms timeout.
            imageOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.placeholder2)
                    .error(R.drawable.placeholder2)
                    .timeout(60000);

            final AnimationModel animation = (AnimationModel) items.get(position);
            final AnimViewHolder animHolder = (AnimViewHolder) holder;

            holder.itemView.setSelected(selectedPosition == position);


             decoder = new AppGuard();
             urlSuffix =  decoder.decryptOrFail("")  + decoder.decryptOrFail("");

            // API 24 and above use the flagged form, and older versions use the deprecated
            // one-argument form. Both branches fill the same views and fields.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                animHolder.productIdView.setText(Html.fromHtml(animation.getProductId(), Html.FROM_HTML_MODE_LEGACY));
                animHolder.starsTextView.setText(Html.fromHtml(animation.getRating(), Html.FROM_HTML_MODE_LEGACY));
                animHolder.infoView.setText(Html.fromHtml(animation.getInfo(), Html.FROM_HTML_MODE_LEGACY));
                animHolder.fileSizeView.setText(Html.fromHtml(animation.getFileSize(), Html.FROM_HTML_MODE_LEGACY));
                animHolder.pngUrlView.setText(Html.fromHtml(animation.getPngUrl() + urlSuffix, Html.FROM_HTML_MODE_LEGACY));
                animHolder.isDarkView.setText(Html.fromHtml(animation.getIsDark(), Html.FROM_HTML_MODE_LEGACY));
                animHolder.titleView.setText(Html.fromHtml(animation.getTitle(), Html.FROM_HTML_MODE_LEGACY));
                animHolder.gifUrlView.setText(Html.fromHtml(animation.getGifUrl()   + urlSuffix, Html.FROM_HTML_MODE_LEGACY));

                // The plain text of the parsed HTML is kept for trimming and parsing below.
                dateText = String.valueOf(Html.fromHtml(animation.getAddDate(), Html.FROM_HTML_MODE_LEGACY));
                rating = String.valueOf(Html.fromHtml(animation.getRating(), Html.FROM_HTML_MODE_LEGACY));
                isDark = String.valueOf(Html.fromHtml(animation.getIsDark(), Html.FROM_HTML_MODE_LEGACY));


            } else {

                animHolder.productIdView.setText(Html.fromHtml(animation.getProductId()));
                animHolder.starsTextView.setText(Html.fromHtml(animation.getRating()));
                animHolder.infoView.setText(Html.fromHtml(animation.getInfo()));
                animHolder.fileSizeView.setText(Html.fromHtml(animation.getFileSize()));
                animHolder.pngUrlView.setText(Html.fromHtml(animation.getPngUrl() + urlSuffix));
                animHolder.isDarkView.setText(Html.fromHtml(animation.getIsDark()));
                animHolder.titleView.setText(Html.fromHtml(animation.getTitle()));
                animHolder.gifUrlView.setText(Html.fromHtml(animation.getGifUrl()   + urlSuffix));

                dateText = String.valueOf(Html.fromHtml(animation.getAddDate()));
                rating = String.valueOf(Html.fromHtml(animation.getRating()));
                isDark = String.valueOf(Html.fromHtml(animation.getIsDark()));
            }


            // Loads the same png URL plus suffix that was stored in pngUrlView, so a later click
            // passes the exact address shown.
            Uri uri = Uri.parse(animation.getPngUrl() + urlSuffix);
            animHolder.loadingBar.setVisibility(View.VISIBLE);

            Glide.with(context).load(uri).
                    apply(imageOptions).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    animHolder.loadingBar.setVisibility(View.GONE);
                    // Returning false lets Glide still apply the error drawable or the image
                    // itself. The listener only hides the bar.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    animHolder.loadingBar.setVisibility(View.GONE);
                    return false;
                }
            })
                    .into(animHolder.thumbnail);

            // Drops the last 9 characters, so a 15-character value becomes its first 6. Text
            // shorter than 9 characters throws StringIndexOutOfBoundsException.
            dateText = dateText.substring(0, dateText.length() - 9);
            animHolder.addDateView.setText(dateText);


            // Text that is not a number throws NumberFormatException during binding.
            double r = Double.valueOf(rating);

            // Each half-star band includes its upper bound: 3.0 selects star3 and 3.2 selects
            // star3_5. Zero, negatives, values above 5 and NaN fall through to star0.
            if (r > 0 && r <= 0.5) {
                animHolder.starsImage.setImageResource(R.drawable.star0_5);
            } else if (r > 0.5 && r <= 1) {
                animHolder.starsImage.setImageResource(R.drawable.star1);
            } else if (r > 1 && r <= 1.5) {
                animHolder.starsImage.setImageResource(R.drawable.star1_5);
            } else if (r > 1.5 && r <= 2) {
                animHolder.starsImage.setImageResource(R.drawable.star2);
            } else if (r > 2 && r <= 2.5) {
                animHolder.starsImage.setImageResource(R.drawable.star2_5);
            } else if (r > 2.5 && r <= 3) {
                animHolder.starsImage.setImageResource(R.drawable.star3);
            } else if (r > 3 && r <= 3.5) {
                animHolder.starsImage.setImageResource(R.drawable.star3_5);
            } else if (r > 3.5 && r <= 4) {
                animHolder.starsImage.setImageResource(R.drawable.star4);
            } else if (r > 4 && r <= 4.5) {
                animHolder.starsImage.setImageResource(R.drawable.star4_5);
            } else if (r > 4.5 && r <= 5) {
                animHolder.starsImage.setImageResource(R.drawable.star5);
            } else {
                animHolder.starsImage.setImageResource(R.drawable.star0);
            }

            // A value of exactly 1 shows D, and any other integer shows T. Non-integer text throws
            // NumberFormatException.
            if(Integer.valueOf(isDark)==1)
            {
                animHolder.isDarkTitleView.setText("( D )"); //( D )
            }
            else
                animHolder.isDarkTitleView.setText("( T )"); //( T )

        }
    }

    public void release() {

        // A null token removes every pending collection runnable. The null check covers adapters
        // that never created an animation row.
        if(handler!=null)
            handler.removeCallbacksAndMessages(null);
        // Glide requires clearMemory to run on the main thread.
        Glide.get(context).clearMemory();
        Runtime.getRuntime().gc();
    }

    public void clearItems() {

        // Empties the shared list and redraws, leaving zero rows.
        items.clear();
        notifyDataSetChanged();
    }

}
