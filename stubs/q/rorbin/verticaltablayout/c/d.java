// Stand-in for q.rorbin:VerticalTabLayout 1.2.x (jcenter, not served here): widget.TabView, under the name
// the app calls it by. One tab: its icon (selected or normal) and, when it has one, its title.
package q.rorbin.verticaltablayout.c;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows an icon, then a title, and refreshes both from the checked state; END, RIGHT or BOTTOM
 * icon gravity moves the icon after the title. This stub draws no badge, unlike the library's tab
 * view, which can show one.
 */
public class d extends LinearLayout implements Checkable, a_2 {
    private final ImageView iconView;
    private final TextView titleView;
    private a_2.b_2 icon;
    private a_2.c_2 title;
    private boolean checked;

    public d(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setClickable(true);
        iconView = new ImageView(context);
        titleView = new TextView(context);
        addView(iconView);
        addView(titleView);
    }

    public void setIcon(a_2.b_2 icon) {
        this.icon = icon;
        if (icon != null && (icon.gravity == Gravity.END || icon.gravity == Gravity.RIGHT
                || icon.gravity == Gravity.BOTTOM)) {
            removeView(iconView);
            addView(iconView);
        }
        if (icon != null && (icon.gravity == Gravity.TOP || icon.gravity == Gravity.BOTTOM)) {
            setOrientation(VERTICAL);
        }
        refresh();
    }

    public void setTitle(a_2.c_2 title) {
        this.title = title;
        refresh();
    }

    private void refresh() {
        if (icon != null) {
            int res = checked ? icon.selectedIcon : icon.normalIcon;
            if (res != 0) {
                iconView.setImageResource(res);
            }
        }
        iconView.setVisibility(icon == null ? GONE : VISIBLE);
        boolean hasTitle = title != null && !TextUtils.isEmpty(title.content);
        titleView.setVisibility(hasTitle ? VISIBLE : GONE);
        if (hasTitle) {
            titleView.setText(title.content);
            titleView.setTextColor(checked ? title.selectedColor : title.normalColor);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setSelected(checked);
        refresh();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
