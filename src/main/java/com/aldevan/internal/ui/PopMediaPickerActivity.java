/*
 * Media picker that lists albums, shows the chosen album in an AlbumMediaFragment and hands the
 * picked files back to the caller. CursorLoaderHelper loads the album cursor and remembers the
 * current album position, while SelectedItemCollection holds the selection that fragments reach
 * through getSelectionState; both are saved and restored with instance state. On Next, the
 * selected items are turned into file paths, and each video longer than 30 seconds is passed
 * through VideoTrimmerFragment one at a time. A single file is then returned at once, and several
 * open PhotoFeedViewScreen (request 23). Camera capture (request 24) returns its one file
 * directly. Results travel as three lists under "extra_result_selection",
 * "extra_result_selection_path" and "extra_result_selection_media_files".
 */
package com.aldevan.internal.ui;

import ai.pop.talk.model.MediaFileInfo;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.TalkUtils;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevan.AppResources;
import com.aldevan.internal.entity.Album;
import com.aldevan.internal.entity.Item;
import com.aldevan.internal.entity.SelectionSpec;
import com.aldevan.internal.model.CursorLoaderHelper;
import com.aldevan.internal.model.ReceiverContactInfo;
import com.aldevan.internal.model.SelectedItemCollection;
import com.aldevan.internal.ui.adapter.AlbumAdapter;
import com.aldevan.internal.ui.adapter.MediaGridAdapter;
import com.aldevan.internal.ui.widget.AlbumSelectionView;
import com.aldevan.internal.utils.CaptureHelper;
import com.aldevan.internal.utils.PathResolver;
import com.aldevan.video.VideoTrimmerFragment;

import logging.core.Logger2;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PopMediaPickerActivity extends AppCompatActivity implements
        View.OnClickListener,
        AdapterView.OnItemSelectedListener,
        CursorLoaderHelper.CursorCallback,
        MediaGridAdapter.OnSelectionChangedListener,
        AlbumMediaFragment.SelectionProvider {

    /**
     * Loads the album cursor and keeps the selected album position, which showAlbumFromCursor
     * reads after each load.
     */
    private final CursorLoaderHelper selectionController = new CursorLoaderHelper();
    /**
     * Holds the picked items. It is read in confirmSelection through its bundle form, replaced by
     * the result of the preview screen, and shared with fragments through getSelectionState.
     */
    private final SelectedItemCollection selectionState = new SelectedItemCollection(this);
    private AlbumAdapter albumAdapter;
    private AlbumSelectionView albumSelectionView;
    private View fragmentContainer;
    private CaptureHelper captureHelper;
    /**
     * Process-wide selection settings, read once in onCreate and used for theme, orientation,
     * capture and the receiver contact info.
     */
    private SelectionSpec spec;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        spec = SelectionSpec.getInstance();
        // The theme is set before super.onCreate and setContentView so that the layout inflates
        // with it.
        setTheme(spec.theme);
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_media_selection);

        if (spec.hasRequestedOrientation()) {
            setRequestedOrientation(spec.requestedOrientation);
        }

        // captureHelper exists only when capture is enabled; startCapture checks for null, so the
        // capture button does nothing otherwise. Enabling capture without a strategy fails here at
        // creation.
        if (spec.captureEnabled) {
            captureHelper = new CaptureHelper(this);
            if (spec.captureStrategy == null)
                throw new RuntimeException("Don't forget to set CaptureStrategy.");
            captureHelper.setStrategy(spec.captureStrategy);
        }
        RelativeLayout capture = (RelativeLayout) findViewById(AppResources.IdRes.button_capture);
        capture.setOnClickListener(this);
        fragmentContainer = findViewById(AppResources.IdRes.container);

        // Both the selection and the album position are restored before startLoading, so the first
        // cursor delivered is shown at the saved album position.
        selectionState.restoreState(savedInstanceState);

        // Starts with no cursor; onCursorLoaded swaps one in and onReset clears it.
        albumAdapter = new AlbumAdapter(this, null, false);

        albumSelectionView = new AlbumSelectionView(this);
        albumSelectionView.setListener(this);
        albumSelectionView.setTypeLabel((TextView) findViewById(AppResources.IdRes.selected_album_type));
        albumSelectionView.setBottomToolbar(findViewById(AppResources.IdRes.bottom_toolbar));
        albumSelectionView.setAdapter(albumAdapter);

        // Order matters: the helper is attached to this activity as context and callback before it
        // restores its state and starts loading.
        selectionController.attach(this, this);
        selectionController.restoreState(savedInstanceState);
        selectionController.startLoading();

        nextButton = findViewById(AppResources.IdRes.next_button);
        nextButton.setOnClickListener(v -> confirmSelection(v));

        RelativeLayout backButton = (RelativeLayout) findViewById(AppResources.IdRes.btn_back);
        backButton.setOnClickListener(v -> onBackClicked(v));

        ImageView imgHeaderProfile = (ImageView) findViewById(AppResources.IdRes.imgHeaderProfile);
        imgHeaderProfile.setVisibility(View.GONE);

        TextView txtHeaderName = (TextView) findViewById(AppResources.IdRes.txtHeaderName);
        txtHeaderName.setText(AppResources.StringRes.select_photos_title);
    }


    private void confirmSelection(View view) {

        // Reads the selection from the same "state_selection" key that the preview screen's result
        // bundle uses.
        final List<Item> selectedItems = selectionState.asBundle().getParcelableArrayList("state_selection");
        if (selectedItems == null || selectedItems.isEmpty()) {
            Toast.makeText(this, AppResources.StringRes.error_photos_not_selected, Toast.LENGTH_SHORT).show();
        } else {
            ArrayList<Uri> selectedUris = new ArrayList<>();
            ArrayList<String> selectedPaths = new ArrayList<>();
            ArrayList<MediaFileInfo> selectedMediaFiles = new ArrayList<>();
            for (Item item : selectedItems) {
                // Items whose content Uri resolves to no file path are dropped from all three
                // lists.
                String filePath = PathResolver.getPath(this, item.getContentUri());
                if (filePath != null) {
                    selectedUris.add(Uri.fromFile(new File(filePath)));
                    selectedPaths.add(filePath);
                    // added attachment details
                    try {
                        URL mediaUrl = new File(filePath).toURI().toURL();
                        selectedMediaFiles.add(new MediaFileInfo(mediaUrl, filePath, item.getContentUri(), "Library"));
                    } catch (MalformedURLException e) {
                        Logger2.error(e.getMessage());
                    }
                }
            }
            // Hidden while the selection is delivered. onResume shows it again unless the trim
            // layout is visible, and the empty-result branch of deliverSelection restores it.
            nextButton.setVisibility(View.GONE);
            // send selected files back
            deliverSelection(selectedUris, selectedPaths, selectedMediaFiles);
        }
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(findViewById(AppResources.IdRes.video_trim_layout).getVisibility() == View.GONE) {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs again after every trim or cancel, so it loops until no video over the limit remains.
     * For example, with videos of 45 s at index 0 and 60 s at index 2, it trims index 0 first,
     * re-runs, then trims index 2. Only after that does the remaining count choose between
     * finishing, previewing or resetting.
     */
    private void deliverSelection(ArrayList<Uri> uris, ArrayList<String> paths, ArrayList<MediaFileInfo> mediaFiles) {

        int overLongVideo = indexOfOverlongVideo(paths);
        if (overLongVideo != -1) {
            findViewById(AppResources.IdRes.video_trim_layout).setVisibility(View.VISIBLE);
            // ask user to trim
            openVideoTrimmer(overLongVideo, uris, paths, mediaFiles);

        } else {
            // One file returns RESULT_OK to the caller at once. Several go to the preview screen,
            // whose answer comes back to onActivityResult under request 23. None, which happens
            // when every item was dropped or its trim cancelled, restores the picker UI.
            if (uris.size() == 1) {
                AnalyticsEvents.logAttachmentsCount("TapOnConfirmSendPhotos", uris.size());
                Intent result = new Intent();
                result.putParcelableArrayListExtra("extra_result_selection", uris);
                result.putExtra("extra_result_selection_path", paths);
                result.putParcelableArrayListExtra("extra_result_selection_media_files", mediaFiles);
                setResult(RESULT_OK, result);
                finish();
            } else if (uris.size() > 1) {
                AnalyticsEvents.logAttachmentsCount("TapOnPhotoPreviewButton", uris.size());
                findViewById(AppResources.IdRes.video_trim_layout).setVisibility(View.GONE);
                ReceiverContactInfo receiverContactInfo = spec.receiverContactInfo;
                Logger2.info("#### receiver contact info "+receiverContactInfo.getName() +
                        "..number "+receiverContactInfo.getNumber());
                Intent result = new Intent(this, PhotoFeedViewScreen.class);
                result.setAction("display_preview");
                // The current selection bundle goes along so the preview screen can return an
                // edited selection in "extra_result_bundle".
                result.putExtra("extra_default_bundle", selectionState.asBundle());
                result.putExtra("receiver_contact_info", receiverContactInfo);

                result.putParcelableArrayListExtra("extra_result_selection", uris);
                result.putExtra("extra_result_selection_path", paths);
                result.putParcelableArrayListExtra("extra_result_selection_media_files", mediaFiles);
                startActivityForResult(result, 23);
            } else if (uris.size() == 0){
                findViewById(AppResources.IdRes.video_trim_layout).setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
            }
        }

    }

    private void openVideoTrimmer(int indexOfOverlongVideo, ArrayList<Uri> uris,
                                  ArrayList<String> paths, ArrayList<MediaFileInfo> mediaFiles) {
        // The file path, not a content Uri, is passed as "KEY_VIDEO_URI". The trimmed output is
        // written to the same directory as the source, with a 30 second limit.
        String uri = paths.get(indexOfOverlongVideo);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        VideoTrimmerFragment videoTrimmer = new VideoTrimmerFragment();

        Bundle args = new Bundle();
        args.putString("KEY_VIDEO_URI", uri);
        args.putInt("KEY_MAX_DURATION_IN_SEC", 30);
        args.putString("KEY_OUTPUT_DESTINATION_PATH", new File(uri).getParent());

        videoTrimmer.setArguments(args);
        // Both callbacks capture the index and the three lists. Each one removes the entry at that
        // index and either inserts the trimmed file there or leaves it out, then re-runs
        // deliverSelection on the changed lists.
        videoTrimmer.setOnTrimListener(new VideoTrimmerFragment.OnTrimListener() {
            @Override
            public void onTrimmed(Uri trimmedUri) {
                closeTrimmer(fm, videoTrimmer);
                // Removing and inserting at the same index keeps the order: paths [a, v, c] with v
                // at index 1 become [a, v', c].
                paths.remove(indexOfOverlongVideo);
                uris.remove(indexOfOverlongVideo);
                mediaFiles.remove(indexOfOverlongVideo);
                String fileNamePath = trimmedUri.getPath();
                // If the trimmed Uri has no path, the video is only removed and not replaced.
                if (fileNamePath != null) {
                    uris.add(indexOfOverlongVideo, Uri.fromFile(new File(fileNamePath)));
                    paths.add(indexOfOverlongVideo, fileNamePath);

                    // added media files
                    URL mediaUrl = null;
                    try {
                        // now update file path and media info. as per trimmed uploaded path
                        mediaUrl = new File(fileNamePath).toURI().toURL();
                        mediaFiles.add(indexOfOverlongVideo, new MediaFileInfo(mediaUrl, fileNamePath, trimmedUri,
                                "Library"));
                    } catch (MalformedURLException e) {
                        Logger2.error(e.getMessage());
                    }
                }
                deliverSelection(uris, paths, mediaFiles);
            }
            @Override
            public void onTrimCancelled() {
                closeTrimmer(fm, videoTrimmer);
                // Cancelling drops the video from the selection instead of sending it untrimmed.
                paths.remove(indexOfOverlongVideo);
                uris.remove(indexOfOverlongVideo);
                mediaFiles.remove(indexOfOverlongVideo);
                deliverSelection(uris, paths, mediaFiles);
            }
        });
        ft.setCustomAnimations(AppResources.AnimRes.fui_slide_in_right, AppResources.AnimRes.fui_slide_out_left);
        // The trimmer is added into video_trim_layout, which deliverSelection made visible just
        // before. The back stack entry is what closeTrimmer pops.
        ft.add(AppResources.IdRes.video_trim_layout, videoTrimmer);
        ft.addToBackStack("videoTrimmer");
        // Allowing state loss lets the trimmer open even if the activity's state has already been
        // saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * Pops the trimmer's back stack entry, or, once the state is saved (a trim that ends while
     * the picker is stopped), removes the trimmer as popBackStack would throw.
     */
    private static void closeTrimmer(FragmentManager fm, VideoTrimmerFragment trimmer) {
        if (fm.isStateSaved()) {
            fm.beginTransaction().remove(trimmer).commitAllowingStateLoss();
        } else {
            fm.popBackStack();
        }
    }

    /**
     * Returns the index of the first file whose MIME type starts with "video" and whose duration,
     * divided by 1000 in whole seconds, exceeds 30, or -1 if there is none. For example, 30,999 ms
     * gives 30 and passes, while 31,000 ms gives 31 and needs trimming.
     */
    private int indexOfOverlongVideo(ArrayList<String> paths) {
        int index = 0;
        for (String path : paths) {
            if (TalkUtils.getMimeType(new File(path)).startsWith("video") &&
                    TalkUtils.getVideoDuration(new File(path)) / 1000L > 30L) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        selectionState.saveState(outState);
        selectionController.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        selectionController.onReset();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // If the trimmer is open, this restores the picker UI first. super.onBackPressed then pops
        // the fragment back stack before it would finish the activity, so this press closes the
        // trimmer.
        if(findViewById(AppResources.IdRes.video_trim_layout).getVisibility() == View.VISIBLE) {
            findViewById(AppResources.IdRes.video_trim_layout).setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        }
        setResult(RESULT_CANCELED);
        AnalyticsEvents.logDiscardAttachingPhotos();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from either request are ignored and leave the picker as it
        // was.
        if (resultCode != RESULT_OK)
            return;
        if (requestCode == 23) {
            Bundle resultBundle = data.getBundleExtra("extra_result_bundle");
            ArrayList<Item> selected = resultBundle.getParcelableArrayList("state_selection");
            int collectionType = resultBundle.getInt("state_collection_type", 0);
            // The preview screen either applies, in which case its three lists are forwarded
            // unchanged to the caller and the picker finishes, or it returns an edited selection.
            // That selection replaces the current one, and the visible album fragment, found by
            // its class-name tag, is refreshed.
            if (data.getBooleanExtra("extra_result_apply", false)) {
                Intent result = new Intent();
                ArrayList<Uri> selectedUris = data.getParcelableArrayListExtra("extra_result_selection");
                ArrayList<String> selectedPaths = data.getStringArrayListExtra("extra_result_selection_path");
                ArrayList<MediaFileInfo> selectedMediaFiles = data.getParcelableArrayListExtra("extra_result_selection_media_files");
                result.putParcelableArrayListExtra("extra_result_selection", selectedUris);
                result.putExtra("extra_result_selection_path", selectedPaths);
                result.putParcelableArrayListExtra("extra_result_selection_media_files", selectedMediaFiles);
                setResult(RESULT_OK, result);
                finish();
            } else {
                selectionState.setSelection(selected, collectionType);
                Fragment mediaFragment = getSupportFragmentManager().findFragmentByTag(
                        AlbumMediaFragment.class.getSimpleName());
                if (mediaFragment instanceof AlbumMediaFragment) {
                    ((AlbumMediaFragment) mediaFragment).refreshSelection();
                }
            }
        } else if (requestCode == 24) {
            // The capture Uri and path come from captureHelper, which startCapture used for
            // request 24.
            Uri contentUri = captureHelper.getUri();
            String pathNameOfFile = captureHelper.getPath();
            ArrayList<Uri> selected = new ArrayList<>();
            selected.add(contentUri);
            ArrayList<String> selectedPaths = new ArrayList<>();
            selectedPaths.add(pathNameOfFile);

            ArrayList<MediaFileInfo> selectedMediaFiles = new ArrayList<>();

            AnalyticsEvents.logAttachmentsCount("TapOnConfirmSendPhotos", 1);
            // update media info. for camera captured
            URL mediaUrl = null;
            try {
                // With an empty path no MediaFileInfo is added, so the media-file list stays empty
                // while the other two lists each hold one entry.
                if (!TextUtils.isEmpty(pathNameOfFile)) {
                    mediaUrl = new File(pathNameOfFile).toURI().toURL();
                    selectedMediaFiles.add(new MediaFileInfo(mediaUrl, pathNameOfFile, contentUri,
                            "Camera"));
                }
            } catch (MalformedURLException e) {
                Logger2.error(e.getMessage());
            }

            Intent result = new Intent();
            result.putParcelableArrayListExtra("extra_result_selection", selected);
            result.putStringArrayListExtra("extra_result_selection_path", selectedPaths);
            result.putParcelableArrayListExtra("extra_result_selection_media_files", selectedMediaFiles);
            setResult(RESULT_OK, result);
            // Below API 21 the read and write grant on the capture Uri is revoked before the
            // picker finishes.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                revokeUriPermission(contentUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.IdRes.button_capture) {
            startCapture();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position is stored in the controller before the album is built, so a later reload or
        // saved state returns to this album.
        selectionController.setCurrentSelection(position);
        albumAdapter.getCursor().moveToPosition(position);
        Album album = Album.fromCursor(albumAdapter.getCursor());
        // The "All" album gets a capture entry only while capture is enabled.
        if (album.isAll() && SelectionSpec.getInstance().captureEnabled)
            album.addCaptureItem();
        showAlbumContent(album);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onCursorLoaded(final Cursor cursor) {
        // The adapter gets the cursor at once, but the album is shown in a task posted to the main
        // thread, so it runs after this callback returns.
        albumAdapter.swapCursor(cursor);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> showAlbumFromCursor(cursor));
    }

    private void showAlbumFromCursor(Cursor cursor) {
        // Moves to the remembered album position, which is the restored one after recreation,
        // instead of always using the first album.
        cursor.moveToPosition(selectionController.getCurrentSelection());
        albumSelectionView.updateSelection(this, selectionController.getCurrentSelection());
        Album album = Album.fromCursor(cursor);
        if (album.isAll() && SelectionSpec.getInstance().captureEnabled)
            album.addCaptureItem();
        showAlbumContent(album);
    }

    @Override
    public void onReset() {
        albumAdapter.swapCursor(null);
    }

    @Override
    public void onSelectionChanged() {

    }

    private void showAlbumContent(Album album) {
        // An empty "All" album hides the container instead of showing an empty grid.
        if (album.isAll() && album.isEmpty()) {
            fragmentContainer.setVisibility(View.GONE);
        } else {
            fragmentContainer.setVisibility(View.VISIBLE);
            // Each album shown replaces the previous fragment under the class-name tag that
            // onActivityResult looks up.
            AlbumMediaFragment fragment = AlbumMediaFragment.newInstance(album);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(AppResources.IdRes.container, fragment,
                            AlbumMediaFragment.class.getSimpleName())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public SelectedItemCollection getSelectionState() {
        return selectionState;
    }

      public void startCapture() {
        if (captureHelper != null) {
            AnalyticsEvents.logTapOnCameraButton();
            // Request code 24 is the one onActivityResult treats as a finished capture.
            captureHelper.capture(this, 24);
        }
    }

}
