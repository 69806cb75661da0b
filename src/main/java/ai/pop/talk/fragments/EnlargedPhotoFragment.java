/*
 * Shows one image full screen in a zoomable view, as a fragment that replaces the activity's
 * content view and goes on the back stack. show builds the fragment through newInstance, which
 * stores the image Uri and transition name in its arguments. onCreateView reads those arguments
 * back, postpones the enter transition, and starts it once Glide reports that the load either
 * succeeded or failed. remove finds the fragment by the shared tag and removes it if it is
 * present.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.R;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * Shows enlarged photo in a Fragment.
 */
public class EnlargedPhotoFragment extends Fragment {
    /**
     * show adds the fragment under this tag and remove finds it by the same tag, so the two must
     * match.
     */
    private static final String TAG = "c";

    /**
     * Kept so the Glide listener can find the padding views after the image loads.
     */
    private View rootView;

    public static void show(FragmentManager fragmentManager,
                            Uri imageUri,
                            String transitionName) {
        // Replacing android.R.id.content covers the whole activity content, and addToBackStack
        // lets Back pop the preview.
        fragmentManager.beginTransaction()
                .replace(android.R.id.content, EnlargedPhotoFragment.newInstance(imageUri, transitionName), TAG)
                .addToBackStack((String) null)
                .commit();
    }

    public static void remove(FragmentManager fragmentManager) {
        Fragment mediaPreview = fragmentManager.findFragmentByTag(TAG);
        // If no preview is shown, nothing happens. This removal is not added to the back stack.
        if (mediaPreview != null) {
            fragmentManager.beginTransaction()
                    .remove(mediaPreview)
                    .commit();
        }
    }

    private static EnlargedPhotoFragment newInstance(Uri imageUri,
                                                     String transitionName) {
        Bundle extras = new Bundle();
        extras.putParcelable("argPhotoUrl", imageUri);
        extras.putString("name", transitionName);
        EnlargedPhotoFragment enlargedPhotoFragment = new EnlargedPhotoFragment();
        enlargedPhotoFragment.setArguments(extras);
        return enlargedPhotoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.enlarged_photo_layout, container, false);

        ImageViewTouch enlargedPhotoImage = (ImageViewTouch) rootView.findViewById(R.id.expanded_image);
        // FIT_HEIGHT scales the image to fill the view's height.
        enlargedPhotoImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_HEIGHT);

        Bundle extras = getArguments();
        Uri imageUri = extras.getParcelable("argPhotoUrl");
        String transitionName = extras.getString("name");

        // setTransitionName exists only from API 21, so older devices skip the shared transition
        // name.
        if (Build.VERSION.SDK_INT >= 21) {
            enlargedPhotoImage.setTransitionName(transitionName);
        }

        // The enter transition waits for the image. Both Glide callbacks start it, so a failed
        // load does not leave it postponed.
        postponeEnterTransition();

        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e,
                                        Object model,
                                        Target<Drawable> target,
                                        boolean isFirstResource) {

                startPostponedEnterTransition();
                // Returning false lets Glide continue its normal handling of the failure.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource,
                                           Object model,
                                           Target<Drawable> target,
                                           DataSource dataSource,
                                           boolean isFirstResource) {

                startPostponedEnterTransition();

                // A 1600x900 image is sideways and gets the top and bottom padding; a 900x1600 or
                // square image hides both padding views.
                boolean sideways = resource.getIntrinsicWidth() > resource.getIntrinsicHeight();
                // Landscape images get padding above and below
                View paddingTop = rootView.findViewById(R.id.enlarged_photo_padding_top);
                View paddingBottom = rootView.findViewById(R.id.enlarged_photo_padding_bottom);
                if (sideways) {
                    paddingTop.setVisibility(View.VISIBLE);
                    paddingBottom.setVisibility(View.VISIBLE);
                } else {
                    paddingTop.setVisibility(View.GONE);
                    paddingBottom.setVisibility(View.GONE);
                }
                // Returning false lets Glide set the drawable into the zoomable view itself.
                return false;
            }
        };

        Glide.with(this)
                .load(imageUri)
                .listener(listener)
                .into(enlargedPhotoImage);

        return rootView;
    }
}
