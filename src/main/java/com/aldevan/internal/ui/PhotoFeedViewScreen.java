/*
 * Lists the selected attachment URIs from the launching intent in a vertical list, under a header
 * that shows the item count and the receiver's profile picture. The send button is shown only when
 * the intent action is "display_preview". Tapping it returns the same selection extras, together
 * with the caller's bundle and an apply flag, as RESULT_OK and finishes. The back button view, the
 * home item and the system back press all go through onBackPressed, which records RESULT_CANCELED.
 * The selection lists stay in fields from onCreate until returnResult, so the result mirrors what
 * came in.
 */
package com.aldevan.internal.ui;

import ai.pop.talk.model.MediaFileInfo;
import ai.pop.talk.utils.AnalyticsEvents;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.aldevan.AppResources;
import com.aldevan.internal.model.ReceiverContactInfo;
import com.aldevan.internal.ui.adapter.PhotoFeedAdapter;

import java.util.ArrayList;

/**
 * Shows a list view of the attachments and additional info
 */
public class PhotoFeedViewScreen extends AppCompatActivity  {

    /**
     * The caller's bundle is handed back unchanged under "extra_result_bundle".
     */
    private Bundle defaultBundle;

    private ArrayList<Uri> selectedUris;
    private ArrayList<String> selectedPaths;
    private ArrayList<MediaFileInfo> selectedMediaFiles;

    /**
     * Called on Activity Create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_photo_feed_view_screen);

        defaultBundle = getIntent().getBundleExtra("extra_default_bundle");
        selectedUris = getIntent().getParcelableArrayListExtra("extra_result_selection");
        // Paths and media file info are not shown on this screen; they are only carried through to
        // the result.
        selectedPaths = getIntent().getStringArrayListExtra("extra_result_selection_path");
        selectedMediaFiles = getIntent().getParcelableArrayListExtra("extra_result_selection_media_files");
        final String action = getIntent().getAction();

        // The intent action goes to the adapter as well as deciding the send button and the
        // analytics call.
        PhotoFeedAdapter adapter = new PhotoFeedAdapter(this,action);
        adapter.addUris(selectedUris);

        RecyclerView recyclerView = (RecyclerView)findViewById(AppResources.IdRes.selectedPhotosFeedRecycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        ReceiverContactInfo receiverContactInfo = getIntent().getParcelableExtra("receiver_contact_info");

        Button sendButton = (Button)findViewById(AppResources.IdRes.send);
        // The literal is the receiver of equalsIgnoreCase, so a null action hides the button
        // instead of throwing.
        sendButton.setVisibility("display_preview".equalsIgnoreCase(action)?View.VISIBLE:View.GONE);
        sendButton.setOnClickListener((View v) -> {
            onSendClicked(v);
        });

        RelativeLayout backButton = (RelativeLayout)findViewById(AppResources.IdRes.btn_back);

        ImageView  headerProfile = (ImageView)findViewById(AppResources.IdRes.imgHeaderProfile);
        TextView txtHeaderName = (TextView)findViewById(AppResources.IdRes.txtHeaderName);
        // With more than one URI the plural string is used, so 3 URIs give selected_photos
        // formatted with 3; a count of 1 or 0 uses selected_photos_1.
        String heading = selectedUris.size()>1?getResources().getString(AppResources.StringRes.selected_photos,selectedUris.size()) : getResources().getString(AppResources.StringRes.selected_photos_1,selectedUris.size());
        txtHeaderName.setText(heading);

        backButton.setOnClickListener((View v) -> {
            onBackClicked(v);
        });

        // The contact drawable shows while loading, and the image is cropped to a circle.
        RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(receiverContactInfo.getProfileImage());
        requestBuilder = requestBuilder.apply(new RequestOptions()
                .placeholder(AppResources.DrawableRes.contact));
        requestBuilder.
                apply(RequestOptions.circleCropTransform()).
                listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide go on and set the image on the target itself.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure itself on the target
                        // instead of treating it as consumed.
                        return false;
                    }
                }).
                into(headerProfile);

        // The null check is needed here because the method is called on the action itself.
        if(null != action && action.equalsIgnoreCase("display_preview")) {
            AnalyticsEvents.logAttachmentsCount("ShowFeedViewScreen",selectedUris.size());
        }
    }

    private void onSendClicked(View v) {
        // The send path always reports apply as true.
        returnResult(true);
    }


    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {



            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    // Home is consumed here and returns true, so the superclass never sees it.
                    return true;

                default:
                    break;
            }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The cancel result is set before the superclass finishes the activity, so the caller
        // receives it.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    protected void returnResult(boolean apply) {

        // This count is logged on each confirm, whatever the action was.
        AnalyticsEvents.logAttachmentsCount("TapOnConfirmSendPhotos",selectedUris.size());

        Intent intent = new Intent();

        intent.putExtra("extra_result_bundle", defaultBundle);
        intent.putExtra("extra_result_apply", apply);
        intent.putParcelableArrayListExtra("extra_result_selection", selectedUris);
        intent.putStringArrayListExtra("extra_result_selection_path", selectedPaths);
        intent.putParcelableArrayListExtra("extra_result_selection_media_files",selectedMediaFiles);

        // The same extra keys as the incoming intent are used, so the caller reads the result with
        // the keys it sent.
        setResult(RESULT_OK, intent);
        finish();
    }
}
