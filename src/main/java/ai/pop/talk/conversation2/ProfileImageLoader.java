/*
 * Renders a profile picture into an ImageView with Glide and picks the source from the image path.
 * An empty path shows initials or a placeholder. A path containing "http" is reduced to its file
 * name, which is served from the local media cache when present or else downloaded through a
 * DownloadKey naming the profile or group bucket. Any other path is loaded as a local file.
 * CircleImageView targets get initials drawn before and after a remote load, while plain
 * ImageViews get a placeholder and an error drawable instead. One shared, stateless instance is
 * exposed through getInstance.
 */
package ai.pop.talk.conversation2;

import ai.pop.talk.R;
import ai.pop.talk.customglide.DownloadKey;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.utils.MediaStorage;
import ai.pop.talk.utils.MediaUrls;
import ai.pop.talk.utils.ResourceUtils;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.GlideException;

import java.io.File;

public class ProfileImageLoader {

  private static final ProfileImageLoader instance = new ProfileImageLoader();

  public static ProfileImageLoader getInstance() {
    return instance;
  }

  public void loadProfileImage(ImageView view, String imagePath, boolean isGroup, String initials, int textSize, boolean textBold) {
    // Circle views are cleared and given initials before any load, so an earlier image is not left
    // showing while the new one loads.
    boolean isCircleView = view instanceof CircleImageView;
    if (isCircleView) {
      view.setImageDrawable(null);
      ((CircleImageView) view).setInitials(initials, textSize, textBold);
    }

    timber.log.Timber.v("###...loadProfileImage...profileImageUrl...%s", imagePath);
    if (TextUtils.isEmpty(imagePath)) {
      timber.log.Timber.w("### there is no profile image");
      if (isCircleView) {
        ((CircleImageView) view).setInitials(initials, textSize, textBold);
      } else {
        view.setImageResource(getPlaceholderResId(isGroup));
      }
    } else if (imagePath.contains("http")) {
      String imageKey = org.apache.commons.io.FilenameUtils.getName(imagePath);
      timber.log.Timber.v("### this is s3 profile image path and imageKey %s", imageKey);
      // A null result means the image is not cached locally, so it is downloaded.
      File imageFile = MediaStorage.getCachedImage(imageKey);
      if (imageFile == null) {
        loadRemoteImage(view, imageKey, isGroup, initials, textSize, textBold);
      } else {
        timber.log.Timber.v("### file is available in cache so render from cache %s", imageKey);
        loadLocalImage(view, imageFile.getAbsolutePath(), initials, textSize, textBold);
      }
    } else {
      timber.log.Timber.v("### this is local profile image path and imageKey %s", imagePath);
      loadLocalImage(view, imagePath, initials, textSize, textBold);
    }
  }

  private void loadRemoteImage(ImageView view, String imageKey, boolean isGroup, String initials, int textSize, boolean textBold) {
    // Circle views get no placeholder or error drawable because their initials fill that role.
    // Both branches cache every variant on disk and disallow hardware bitmaps.
    com.bumptech.glide.request.RequestOptions options;
    if (view instanceof CircleImageView) {
      options = new com.bumptech.glide.request.RequestOptions()
        .disallowHardwareConfig()
        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
    } else {
      options = new com.bumptech.glide.request.RequestOptions()
        .error(ResourceUtils.getDrawable(R.drawable.contact))
        .disallowHardwareConfig()
        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
        .placeholder(getPlaceholderResId(false));
    }

    com.bumptech.glide.Glide.with(com.appscope.prefs.AppContextHolder.getContext())
            .load(new DownloadKey(imageKey, isGroup ? MediaUrls.getGroupProfileIconBucketName()
                  : MediaUrls.getProfilesBucketName()))
            .apply(options)
            .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
              // Returning false from either listener method lets Glide go on to update the target
              // as it normally would. The circle view's initials are reapplied after both success
              // and failure.
              @Override
              public boolean onLoadFailed(GlideException e, Object o, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                if (view instanceof CircleImageView) {
                  ((CircleImageView) view).setInitials(initials, textSize, textBold);
                }
                return false;
              }

              @Override
              public boolean onResourceReady(Drawable drawable, Object o, com.bumptech.glide.request.target.Target<Drawable> target,
                               com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                if (view instanceof CircleImageView) {
                  ((CircleImageView) view).setInitials(initials, textSize, textBold);
                }
                return false;
              }
            }).into(view);

  }

  /**
   * imageKey here is a full file path, not a cache key. The file's last-modified time is used as
   * the Glide signature, so rewriting the file at the same path produces a new cache entry. A
   * missing file gives 0 and shares that signature.
   */
  private void loadLocalImage(ImageView view, String imageKey, String initials, int textSize, boolean textBold) {
    File imageFile = new File(imageKey);
    com.bumptech.glide.request.RequestOptions options;
    if (view instanceof CircleImageView) {
      options = new com.bumptech.glide.request.RequestOptions()
        .signature(new com.bumptech.glide.signature.ObjectKey(imageFile.lastModified()))
        .disallowHardwareConfig()
        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
    } else {
      options = new com.bumptech.glide.request.RequestOptions()
        .error(ResourceUtils.getDrawable(R.drawable.contact))
        .signature(new com.bumptech.glide.signature.ObjectKey(imageFile.lastModified()))
        .disallowHardwareConfig()
        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
        .placeholder(getPlaceholderResId(false));
    }

    com.bumptech.glide.Glide.with(com.appscope.prefs.AppContextHolder.getContext())
      .load(imageKey)
      .apply(options)
      .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object o, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
          // On failure, circle views get their initials redrawn with a fixed 15.0 size and bold
          // text rather than the caller's textSize and textBold.
          timber.log.Timber.d(e);
          if (view instanceof CircleImageView) {
            ((CircleImageView) view).setInitials(initials, 15.0F, true);
          }
          return false;
        }

        @Override
        public boolean onResourceReady(Drawable drawable, Object o, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
          return false;
        }
      }).into(view);
  }

  /**
   * Groups get the stroked group icon, and everything else gets the contact drawable.
   */
  private static int getPlaceholderResId(boolean isGroup) {
    return isGroup ? R.mipmap.group_icon_stroke : R.drawable.contact;
  }

}
