/*
 * Feeds a caller-owned list of BaseWidgetFragment pages to a ViewPager and can remove a page by
 * its instance. When there is more than one page, it sizes pages so the neighbouring page peeks
 * in.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.fragments.BaseWidgetFragment;

import android.support.v4.app.Fragment;

import java.util.List;

public class IntroPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    private final List<BaseWidgetFragment> fragments;

    public IntroPagerAdapter(android.support.v4.app.FragmentManager fm, List<BaseWidgetFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    public BaseWidgetFragment getFragment(int pos) {
        return fragments.get(pos);
    }

    @Override
    public Fragment getItem(int pos) {
        return getFragment(pos);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Looks up the fragment's index, removes that page from the pager and the list, and returns
     * the index it had. A fragment not in the list gives -1 from indexOf, and fragments.get then
     * throws.
     */
    public int getFragmentPosition(final BaseWidgetFragment fragment) {
        final int i = fragments.indexOf(fragment);
        return removeFragment(i);
    }

    private int removeFragment(int pos) {
        destroyItem((android.view.ViewGroup) null, pos, fragments.get(pos));
        fragments.remove(pos);
        notifyDataSetChanged();

        return pos;
    }

    @Override
    public float getPageWidth(int pos) {
        // A single page fills the width; with two or more, each takes 90% so the next page stays
        // partly visible.
        return fragments.size() == 1 ? 1.0f : 0.9f;
    }

    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so after notifyDataSetChanged every page is treated as
        // gone and recreated, which makes removals show up.
        return -2;
    }
}
