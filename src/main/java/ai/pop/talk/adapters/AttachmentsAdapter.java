/*
 * Shows attachment photos inside PhotosFragment and opens an enlarged view on long press. The
 * adapter creates one PhotoViewHolder per row, and every holder shares the adapter's Glide request
 * manager, callback and attachment list. Binding loads the URI from ChatUiUtils.attachmentToUri
 * first and falls back to the attachment's URL. It then reports the result to
 * DefaultAttachmentCallback, which tells the fragment the attachment's message id and starts the
 * fragment's postponed enter transition once. Each tile's transition name is the attachment's
 * toString(), and openPhoto passes that name on so the enlarged view can pair with the tile.
 */
package ai.pop.talk.adapters;

import ai.pop.talk.R;
import ai.pop.talk.fragments.EnlargedPhotoFragment;
import ai.pop.talk.fragments.PhotosFragment;
import ai.pop.talk.model.Attachment;
import ai.pop.talk.utils.ChatUiUtils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AttachmentsAdapter extends RecyclerView.Adapter<AttachmentsAdapter.PhotoViewHolder> {

    /**
     * Created with Glide.with(fragment), so loads follow the fragment's lifecycle; every holder
     * loads through this one manager.
     */
    private final RequestManager requestManager;
    private final AttachmentCallback callback;
    /**
     * The caller's list itself is kept and handed to every holder, so holders index into the same
     * list the adapter counts.
     */
    private final List<Attachment> attachments;

    public AttachmentsAdapter(PhotosFragment photosFragment, List<Attachment> attachments) {
        this.requestManager = Glide.with(photosFragment);
        // One callback for the whole adapter, so its once-only transition flag is shared by all
        // rows.
        this.callback = new DefaultAttachmentCallback(photosFragment);
        this.attachments = attachments;
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhotoHolder(parent, viewType);
    }

    public PhotoViewHolder createPhotoHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the parent supplies layout params, and RecyclerView attaches the
        // view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.widget_photos_item, parent, false);

        return new PhotoViewHolder(view, requestManager, callback, attachments);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        bindPhotoHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    /**
     * The position argument is not used; the holder reads its own adapter position instead.
     */
    public void bindPhotoHolder(PhotoViewHolder holder, int position){
        holder.bindTransition();
    }


    static class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

        /**
         * These shared static options set HIGH priority. Each load applies requestOptions.centerCrop() on
         * top of them.
         */
        private static final RequestOptions requestOptions = new RequestOptions().priority(Priority.HIGH)
                .dontAnimate()
                .disallowHardwareConfig();
        private final ImageView photoView;
        private final RequestManager requestManager;
        private final AttachmentCallback callback;
        private final List<Attachment> attachments;

        PhotoViewHolder(View itemView, RequestManager requestManager,
                        AttachmentCallback callback, List<Attachment> attachments) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.photoItemView);
            this.requestManager = requestManager;
            this.callback = callback;
            photoView.setOnLongClickListener(this);
            this.attachments = attachments;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        void bindTransition() {
            // The adapter position selects the attachment for both the image load and the
            // transition name.
            int position = getAdapterPosition();
            loadImage(position);

            // openPhoto reads this name back, so the enlarged view is paired with the tile that
            // shows this attachment.
            photoView.setTransitionName(attachments.get(position).toString());
        }

        /**
         * Builds two requests: one from getUrl() and one from ChatUiUtils.attachmentToUri(). The
         * getUrl() request is handed to the URI request through error(), and the listener is attached
         * to the URI request.
         */
        void loadImage(final int position) {
            // Built but not started here; it runs only if the URI load below fails.
            RequestBuilder<Drawable> fullRequest = requestManager.load(attachments.get(position).getUrl())
                    .apply(requestOptions.centerCrop());
            requestManager.load(ChatUiUtils.attachmentToUri(attachments.get(position))).apply(requestOptions.centerCrop())
                    .error(fullRequest)
                    // The callback is notified whether the image loaded or failed.
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(
                                GlideException e, Object model, Target<Drawable> target,
                                boolean isFirstResource) {
                            callback.onPhotoLoaded(photoView, position, attachments.get(position));
                            // Returning false leaves Glide's default failure handling in place,
                            // including starting the error request.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(
                                Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
                                boolean isFirstResource) {
                            callback.onPhotoLoaded(photoView, position, attachments.get(position));
                            // Returning false lets Glide put the drawable into photoView itself.
                            return false;
                        }
                    })
                    .into(photoView);
        }

        @Override
        public boolean onLongClick(View v) {
            // Passes the pressed view, its position and the same URI the primary load used.
            callback.openPhoto(v, getAdapterPosition(), ChatUiUtils.attachmentToUri(attachments.get(getAdapterPosition())));
            // Returning false leaves the long press unconsumed.
            return false;
        }
    }

    /**
     * The only contact holders have with the fragment; they call just these two methods.
     */
    private interface AttachmentCallback {

        void onPhotoLoaded(ImageView imageView, int position, Attachment attachment);

        void openPhoto(View transitioningView, int position, Uri uri);

    }

    private static class DefaultAttachmentCallback implements AttachmentCallback {

        private PhotosFragment fragment;
        /**
         * False until the first photo reports in; it is set once and never cleared.
         */
        private AtomicBoolean transitionDone;

        DefaultAttachmentCallback(PhotosFragment fragment) {
            this.fragment = fragment;
            transitionDone = new AtomicBoolean();
        }

        @Override
        public void onPhotoLoaded(ImageView imageView, int position, Attachment attachment) {
            // Runs for every photo that loads or fails, before the once-only check below.
            fragment.openMessage(attachment.getMessageId());

            // The postponed enter transition is started only once.
            if (transitionDone.getAndSet(true)) {
                return;
            }

            // getAndSet returns the old value, so only the first caller sees false and gets here;
            // three reported loads, for example, start the transition once.
            fragment.startPostponedEnterTransition();
        }

        @SuppressLint("NewApi")
        @Override
        public void openPhoto(View transitioningView, int position, Uri uri) {
            // transitioningView is the photo view itself, and findViewById matches a view's own
            // id, so this returns that same view.
            ImageView view = (ImageView) transitioningView.findViewById(R.id.photoItemView);

            // Hands over the tile's transition name so the shared-element transition links the
            // tile and the enlarged photo.
            EnlargedPhotoFragment.show(
                    fragment.getActivity().getSupportFragmentManager(), uri,
                    view.getTransitionName());
        }
    }
}
