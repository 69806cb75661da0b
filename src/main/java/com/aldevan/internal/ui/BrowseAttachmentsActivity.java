/*
 * Shows the attachment URIs from the launching intent in a full-screen swipeable pager that opens
 * at the requested position. The action bar is set up with an up arrow but then hidden, and the
 * fullscreen system UI flag is added. If the starting item is a video, a player activity is
 * launched on top. While the user swipes, the last shown position is tracked so that the page
 * being left can have its zoom reset.
 */
package com.aldevan.internal.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.aldevan.AppResources;
import com.aldevan.MediaUtils;
import com.aldevan.internal.ui.adapter.PhotoPagerAdapter;
import com.aldevan.internal.ui.widget.CenteredToolbar;

import java.util.List;

/**
 * Activity to browse the selected attachments
 */

public class BrowseAttachmentsActivity extends AppCompatActivity  implements ViewPager.OnPageChangeListener {

    private ViewPager pager;
    protected int lastPosition = -1;

    /**
     * Called on Activity Create
     */
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_browse_attachments);

        CenteredToolbar toolbar = (CenteredToolbar) findViewById(AppResources.IdRes.toolbar);

        // This list is read once and used both by the pager adapter and by the video check below.
        List<Uri> attachments = getIntent().getParcelableArrayListExtra("extra_result_selection");

        toolbar.setTitle(AppResources.StringRes.selected_photos_without_num);

        setSupportActionBar(toolbar);

        ActionBar appCompatActionBar = getSupportActionBar();
        if (null != appCompatActionBar) {
            appCompatActionBar.setDisplayHomeAsUpEnabled(true);

            // Runs only when an action bar exists; the fullscreen flag is OR-ed onto the current
            // flags so that flags already set stay set.
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            appCompatActionBar.hide();
            decorView.setSystemUiVisibility(uiOptions);
        }


        PhotoPagerAdapter adapter = new PhotoPagerAdapter(getSupportFragmentManager(),attachments);
        pager = (ViewPager) findViewById(AppResources.IdRes.pager);
        // Keeps up to three pages on each side of the current one alive.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(adapter);

        int selectedPos = getIntent().getIntExtra("selected_position",0);
        pager.setCurrentItem(selectedPos);
        // Seeding lastPosition with the start page lets the first swipe reset that page's zoom
        // instead of skipping it.
        lastPosition = selectedPos;
        // The listener is added after setCurrentItem, so the initial jump does not reach
        // onPageSelected.
        pager.addOnPageChangeListener(this);

        // Only the starting item is checked, so with selected_position 2 and a video at index 2
        // the player opens at once; other videos in the list do not trigger it.
        String url = attachments.get(selectedPos).toString();
        if(MediaUtils.isVideo(Uri.parse(url))) {

            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtra("KEY_VIDEO_URL",url);
            startActivity(intent);

        }

    }

    /**
     * Resets the zoom of the previously shown page when another page is selected
     */
    @Override
    public void onPageSelected(int position) {

        PhotoPagerAdapter pagerAdapter = (PhotoPagerAdapter)pager.getAdapter();

        // -1 means no page has been shown yet, and an equal position means there is nothing to
        // reset; the cast expects every page to be an AttachmentPreviewFragment.
        if (lastPosition != -1 && lastPosition != position && pagerAdapter!=null) {

            ((AttachmentPreviewFragment) pagerAdapter.instantiateItem(pager, lastPosition)).resetZoom();
        }
        lastPosition = position;

    }
    @Override
    public void onPageScrollStateChanged(int state) {

    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // There is no break or return, so home also falls through to the superclass and its result
        // is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
        }

        return super.onOptionsItemSelected(item);

    }

}
