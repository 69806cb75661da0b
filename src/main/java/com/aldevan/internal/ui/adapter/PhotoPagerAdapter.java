/*
 * Supplies a pager with one AttachmentPreviewFragment per URI, in list order.
 */
package com.aldevan.internal.ui.adapter;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.aldevan.internal.ui.AttachmentPreviewFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter for displaying attachments.
 */
public class PhotoPagerAdapter extends FragmentPagerAdapter {

    private List<Uri> uris = new ArrayList<>();

    public PhotoPagerAdapter(FragmentManager fm, List<Uri> uris) {
        super(fm);
        // The caller's list is kept by reference, so later changes to it show up in getCount. The
        // initial empty list is replaced here.
        this.uris = uris;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the FragmentManager does not already hold a
        // fragment for the position.
        return AttachmentPreviewFragment.newInstance(uris.get(position));
    }

    @Override
    public int getCount() {
        return uris.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }
}
