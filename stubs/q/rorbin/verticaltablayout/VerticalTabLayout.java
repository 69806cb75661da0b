// Stand-in for q.rorbin:VerticalTabLayout 1.2.x (jcenter, not served here): widget.VerticalTabLayout, with
// only the members the app calls (setTabAdapter, setTabSelected, a = addOnTabSelectedListener,
// b_2 = OnTabSelectedListener). Shows the adapter's tabs one under the other; a tap or setTabSelected
// selects one and tells the listeners. setTabSelected may be called from any thread: it runs on the UI thread.
package q.rorbin.verticaltablayout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.verticaltablayout.a.a_2;
import q.rorbin.verticaltablayout.c.d;

public class VerticalTabLayout extends LinearLayout {

    /** OnTabSelectedListener: a = onTabSelected, b = onTabReselected. */
    public interface b_2 {
        void a(d tab, int position);

        void b(d tab, int position);
    }

    private final List<b_2> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private d selectedTab;

    public VerticalTabLayout(Context context) {
        this(context, null);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setTabAdapter(a_2 adapter) {
        removeAllViews();
        selectedTab = null;
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.a(); i++) {
            final d tab = new d(getContext());
            tab.setIcon(adapter.b(i));
            tab.setTitle(adapter.c(i));
            int background = adapter.d(i);
            if (background > 0) {
                tab.setBackgroundResource(background);
            }
            final int position = i;
            tab.setOnClickListener(v -> setTabSelected(position));
            addView(tab, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            if (i == 0) {
                tab.setChecked(true);
                selectedTab = tab;
            }
        }
    }

    public void setTabSelected(final int position) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> setTabSelected(position));
            return;
        }
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        d tab = (d) getChildAt(position);
        boolean reselected = tab == selectedTab;
        if (!reselected) {
            if (selectedTab != null) {
                selectedTab.setChecked(false);
            }
            tab.setChecked(true);
            selectedTab = tab;
        }
        for (b_2 listener : new ArrayList<>(listeners)) {
            if (reselected) {
                listener.b(tab, position);
            } else {
                listener.a(tab, position);
            }
        }
    }

    /** addOnTabSelectedListener */
    public void a(b_2 listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }
}
