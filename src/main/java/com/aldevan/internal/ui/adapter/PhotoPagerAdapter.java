package com.aldevan.internal.ui.adapter;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.m;
import android.support.v4.app.p;
import android.view.ViewGroup;

import com.aldevan.internal.ui.AttachmentPreviewFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter for displaying attachments.
 */
public class PhotoPagerAdapter extends p {

    private List<Uri> uris = new ArrayList<>();

    /**
     * The caller's list is kept as given, not copied. Count and items are read from it on every
     * call.
     */
    public PhotoPagerAdapter(m fm, List<Uri> uris) {
        super(fm);
        this.uris = uris;
    }

    @Override
    public Fragment a(int position) {
        // A new fragment is created for each page request.
        return AttachmentPreviewFragment.newInstance(uris.get(position));
    }

    @Override
    public int a() {
        return uris.size();
    }

    @Override
    public void b(ViewGroup container, int position, Object object) {
        super.b(container, position, object);
    }
}
