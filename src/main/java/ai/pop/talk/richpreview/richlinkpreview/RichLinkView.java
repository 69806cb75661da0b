/*
 * Renders a link preview in two stages. loadPreview first shows a plain card with the raw URL. It
 * then either binds cached metadata at once, or fetches the metadata, caches it and rebuilds the
 * view as the full card with image, title and host. buildCard needs metaData to be set, which bind
 * and the fetch callback both do first. Senders and receivers get different backgrounds and text
 * colours. Clicks open the URL given to loadPreview in a browser, unless the default is turned off
 * and a LinkClickListener is set.
 */
package ai.pop.talk.richpreview.richlinkpreview;

import ai.pop.talk.R;
import ai.pop.talk.utils.ResourceUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;

public class RichLinkView extends RelativeLayout {
    private Context context;
    private LinkMetaData metaData;
    private LinearLayout cardLayout;
    /**
     * While true, card clicks always open the browser and clickListener is ignored.
     */
    private boolean defaultClickEnabled = true;
    private LinkClickListener clickListener;
    /**
     * Set only by loadPreview and read by openUrl, so a card shown through bind alone opens
     * whatever URL loadPreview last stored.
     */
    private String url;
    private TextView titleView;
    private TextView urlView;
    private View previewImageLayout;

    public RichLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Uses views that buildCard looks up, so it can only be called after a card has been built.
     */
    public void setTheme(boolean isSender) {
        if (isSender) {
            cardLayout.setBackgroundResource(R.drawable.sent_rich_link_background);
            titleView.setTextColor(ResourceUtils.getColor(R.color.sent_web_link_title_color));
            urlView.setTextColor(ResourceUtils.getColor(R.color.sent_web_link_url_color));
        } else {
            cardLayout.setBackgroundResource(R.drawable.received_rich_link_background);
            titleView.setTextColor(ResourceUtils.getColor(R.color.received_web_link_title_color));
            urlView.setTextColor(ResourceUtils.getColor(R.color.received_web_link_url_color));
        }
    }

    /**
     * Each call discards the current children and inflates link_layout afresh. It then looks up
     * the views again and stores them in the fields that setTheme and the click handler use.
     */
    public void buildCard(boolean isSender) {
        removeAllViews();

        if (getInflatedLayout() == null) {
            inflate(context, R.layout.link_layout, this);
        }

        cardLayout = (LinearLayout) findViewById(R.id.rich_link_card);
        final ImageView previewImage = (ImageView) findViewById(R.id.rich_link_image);
        titleView = (TextView) findViewById(R.id.rich_link_title);
        urlView = (TextView) findViewById(R.id.rich_link_url);
        previewImageLayout = findViewById(R.id.preview_image_layout);

        // Until Glide reports the image ready, the placeholder layout shows and the image view is
        // hidden. The listener swaps them on success and restores the placeholder on failure, and
        // returning false lets Glide go on with its normal target handling.
        previewImageLayout.setVisibility(VISIBLE);
        previewImage.setVisibility(GONE);
        setTheme(isSender);

        if (!TextUtils.isEmpty(metaData.getImageUrl())) {
            RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(context)
                    .load(metaData.getImageUrl());
            new com.bumptech.glide.request.RequestOptions();
            request.apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new CornerTransform((int) ResourceUtils.dpToPxFloat(20.0F), 0, CornerTransform.Side.LEFT)))
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                            previewImage.setVisibility(GONE);
                            previewImageLayout.setVisibility(VISIBLE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            previewImage.setVisibility(VISIBLE);
                            previewImageLayout.setVisibility(GONE);
                            return false;
                        }
                    })
                    .into(previewImage);
        } else {
            // The image view is still hidden from above, so the placeholder layout is what shows
            // when there is no image URL.
            previewImage.setImageResource(R.drawable.no_preview_weblink);
        }

        if (metaData.getTitle().isEmpty() || metaData.getTitle().equals("")) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(metaData.getTitle());
        }

        String metaUrl = metaData.getUrl();

        if (metaUrl.isEmpty() || metaUrl.equals("")) {
            urlView.setVisibility(View.GONE);
        } else {
            String host = Uri.parse(metaUrl).getHost();
            urlView.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(host)) {
                String cleanUrl = metaUrl.replaceFirst("^(http[s]?://www\\.|http[s]?://|www\\.)", "");
                urlView.setText(cleanUrl);
            } else {
                urlView.setText(host);
            }
        }

        // Order of choice: with the default enabled the browser opens; otherwise the listener gets
        // the view and metaData, and with no listener the browser opens anyway.
        cardLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (defaultClickEnabled) {
                    openUrl();
                }
                else {
                    if (clickListener != null) {
                        clickListener.onClick(v, metaData);
                    }
                    else {
                        openUrl();
                    }
                }
            }
        });
    }

    private void openUrl() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        this.context.startActivity(browserIntent);
    }

    public void setDefaultClickListener(boolean setDefaultEnabled) {
        this.defaultClickEnabled = setDefaultEnabled;
    }

    public void setClickListener(LinkClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Returns the first child only when it is a LinearLayout, and null otherwise.
     */
    protected LinearLayout getInflatedLayout() {
        if (getChildCount() <= 0) return null;
        if (getChildAt(0) instanceof LinearLayout)
            return (LinearLayout) getChildAt(0);

        return null;
    }

    /**
     * Replaces the metadata and rebuilds the whole card on the calling thread.
     */
    public void bind(LinkMetaData meta, boolean isSender) {
        metaData = meta;
        buildCard(isSender);
    }

    public LinkMetaData getMetaData() {
        return metaData;
    }

    /**
     * Cached metadata is bound at once and reported through onLoaded. Fetched metadata with an
     * empty title is dropped and reported through onLoaded(false), leaving the link itself shown.
     */
    public synchronized void loadPreview(final String url, final LinkLoadCallback callback, final boolean isSender) {
        this.url = url;
        removeAllViews();

        // Inflating with this as root attaches the layout and returns this view itself. The click
        // listener below therefore covers the whole RichLinkView and stays on it after buildCard
        // replaces the children.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.rich_link_cold_start, this);

        TextView defaultView = (TextView) findViewById(R.id.weblink_default_view);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl();
            }
        });

        if (isSender) {
            ((View) view.findViewById(R.id.rich_link_card))
                    .setBackgroundResource(R.drawable.sent_rich_link_background);
            defaultView.setTextColor(ResourceUtils.getColor(R.color.sent_web_link_title_color));
        } else {
            ((View) view.findViewById(R.id.rich_link_card))
                    .setBackgroundResource(R.drawable.received_rich_link_background);
            defaultView.setTextColor(ResourceUtils.getColor(R.color.received_web_link_title_color));
        }

        defaultView.setText(url);

        // The lookup uses the exact URL string, and a hit rebuilds the card right away on the
        // calling thread.
        LinkMetaData cached = MetaDataCache.getCached(url);

        if (cached != null) {
            bind(cached, isSender);
            callback.onLoaded(true);
        } else {
            LinkMetaDataFetcher fetcher = new LinkMetaDataFetcher(new LinkMetaDataCallback() {
                @Override
                public void onSuccess(LinkMetaData metaData) {
                    // Metadata without a title is neither stored nor cached, so the next
                    // loadPreview for this URL fetches again.
                    if (metaData.getTitle().isEmpty() || metaData.getTitle().equals("")) {
                        callback.onLoaded(false);
                        return;
                    }

                    // The callback hears of success before the card is built, so listeners run
                    // while the plain URL card is still showing.
                    RichLinkView.this.metaData = metaData;
                    MetaDataCache.cache(url, RichLinkView.this.metaData);
                    callback.onLoaded(true);
                    buildCard(isSender);
                }

                @Override
                public void onError(Exception e) {
                    // Errors pass through unchanged and leave the plain URL card in place; nothing
                    // is cached.
                    callback.onError(e);
                }
            });

            fetcher.fetch(url);
        }
    }


}
