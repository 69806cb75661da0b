package com.aldevan.internal.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevan.internal.entity.Item;
import com.aldevan.internal.entity.SelectionSpec;

/**
 * One square cell of the media grid: the item's thumbnail, its check box in the top right corner
 * and, for a video, its duration in the bottom right corner. A tap anywhere on the cell goes to
 * the {@link OnMediaGridClickListener}.
 */
public class MediaGrid extends FrameLayout implements View.OnClickListener {

    private final ImageView thumbnail;
    private final CheckView checkView;
    private final TextView videoDuration;

    private Item media;
    private GridSpec gridSpec;
    private OnMediaGridClickListener listener;

    public MediaGrid(Context context) {
        this(context, null);
    }

    public MediaGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        int margin = Math.round(6 * density);

        thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbnail, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        checkView = new CheckView(context);
        LayoutParams checkParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        checkParams.setMargins(margin, margin, margin, margin);
        addView(checkView, checkParams);

        videoDuration = new TextView(context);
        videoDuration.setTextColor(0xFFFFFFFF);
        videoDuration.setTextSize(12);
        videoDuration.setShadowLayer(2f, 0f, 1f, 0x99000000);
        LayoutParams durationParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        durationParams.setMargins(margin, margin, margin, margin);
        addView(videoDuration, durationParams);

        setOnClickListener(this);
        checkView.setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: as high as it is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public void onClick(View v) {
        if (listener != null && media != null) {
            listener.onCheckClick(checkView, media, gridSpec == null ? null : gridSpec.viewHolder);
        }
    }

    public void setup(GridSpec spec) {
        gridSpec = spec;
        checkView.setCountable(spec.checkViewCountable);
    }

    /** Shows the item: its thumbnail (through the picker's image engine) and a video's duration. */
    public void bind(Item item) {
        media = item;
        SelectionSpec.getInstance().imageEngine.load(getContext(), gridSpec.resize, gridSpec.placeholder,
                thumbnail, item.getContentUri());
        if (item.isVideo()) {
            videoDuration.setVisibility(VISIBLE);
            videoDuration.setText(DateUtils.formatElapsedTime(item.duration / 1000));
        } else {
            videoDuration.setVisibility(GONE);
        }
    }

    public void setCheckEnabled(boolean enabled) {
        checkView.setEnabled(enabled);
    }

    public void setCheckedNum(int checkedNum) {
        checkView.setCheckedNum(checkedNum);
    }

    public void setChecked(boolean checked) {
        checkView.setChecked(checked);
    }

    public void setOnMediaGridClickListener(OnMediaGridClickListener listener) {
        this.listener = listener;
    }

    /** Hears taps on a cell (on its check box or its thumbnail). */
    public interface OnMediaGridClickListener {
        void onCheckClick(CheckView checkView, Item item, RecyclerView.ViewHolder holder);
    }

    /** How a cell is drawn: thumbnail size, placeholder, numbered or checked box, its holder. */
    public static class GridSpec {
        final int resize;
        final Drawable placeholder;
        final boolean checkViewCountable;
        final RecyclerView.ViewHolder viewHolder;

        public GridSpec(int resize, Drawable placeholder, boolean checkViewCountable,
                        RecyclerView.ViewHolder viewHolder) {
            this.resize = resize;
            this.placeholder = placeholder;
            this.checkViewCountable = checkViewCountable;
            this.viewHolder = viewHolder;
        }
    }
}
