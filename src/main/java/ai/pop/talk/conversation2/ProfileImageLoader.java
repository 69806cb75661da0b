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

/**
 * A stateless singleton; all state travels in the arguments.
 */
public class ProfileImageLoader {

  private static final ProfileImageLoader instance = new ProfileImageLoader();

  public static ProfileImageLoader getInstance() {
    return instance;
  }

  /**
   * A CircleImageView is cleared and shows initials at once, so something is visible while
   * loading. Empty paths get initials or a placeholder, paths containing "http" load remotely, and
   * anything else is read as a local file path.
   */
  public void loadProfileImage(ImageView view, String imagePath, boolean isGroup, String initials, int textSize, boolean textBold) {
    boolean isCircleView = view instanceof CircleImageView;
    if (isCircleView) {
      view.setImageDrawable(null);
      ((CircleImageView) view).drawInitials(initials, textSize, textBold);
    }

    c.a.a_2.a("###...loadProfileImage...profileImageUrl...%s", imagePath);
    if (TextUtils.isEmpty(imagePath)) {
      c.a.a_2.d("### there is no profile image");
      if (isCircleView) {
        ((CircleImageView) view).drawInitials(initials, textSize, textBold);
      } else {
        view.setImageResource(getPlaceholderResId(isGroup));
      }
    } else if (imagePath.contains("http")) {
      // The cache lookup and the remote download both use this key derived from the URL, not the
      // full URL.
      String imageKey = org.apache.commons.io.c_2.c(imagePath);
      c.a.a_2.a("### this is s3 profile image path and imageKey %s", imageKey);
      // A cached copy on disk is preferred over downloading again.
      File imageFile = MediaStorage.getCachedImage(imageKey);
      if (imageFile == null) {
        loadRemoteImage(view, imageKey, isGroup, initials, textSize, textBold);
      } else {
        c.a.a_2.a("### file is available in cache so render from cache %s", imageKey);
        loadLocalImage(view, imageFile.getAbsolutePath(), initials, textSize, textBold);
      }
    } else {
      c.a.a_2.a("### this is local profile image path and imageKey %s", imagePath);
      loadLocalImage(view, imagePath, initials, textSize, textBold);
    }
  }

  /**
   * The bucket follows isGroup, but non-circle views always get the contact placeholder, even for
   * groups. Circle views redraw the initials after both failure and success.
   */
  private void loadRemoteImage(ImageView view, String imageKey, boolean isGroup, String initials, int textSize, boolean textBold) {
    com.bumptech.glide.f.g options;
    if (view instanceof CircleImageView) {
      options = new com.bumptech.glide.f.g()
        .e()
        .b(com.bumptech.glide.load.engine.i.a);
    } else {
      options = new com.bumptech.glide.f.g()
        .b(ResourceUtils.getDrawable2(R.drawable.contact))
        .e()
        .b(com.bumptech.glide.load.engine.i.a)
        .a(getPlaceholderResId(false));
    }

    com.bumptech.glide.c_2.b(com.a.a.b_2.a())
            .a(new DownloadKey(imageKey, isGroup ? MediaUrls.getGroupProfileIconBucketName()
                  : MediaUrls.getProfilesBucketName()))
            .a(options)
            .a(new com.bumptech.glide.f.f<Drawable>() {
              @Override
              public boolean a(GlideException e, Object o, com.bumptech.glide.f.a.h<Drawable> target, boolean isFirstResource) {
                if (view instanceof CircleImageView) {
                  ((CircleImageView) view).drawInitials(initials, textSize, textBold);
                }
                return false;
              }

              @Override
              public boolean a(Drawable drawable, Object o, com.bumptech.glide.f.a.h<Drawable> target,
                               com.bumptech.glide.load.a_2 dataSource, boolean isFirstResource) {
                if (view instanceof CircleImageView) {
                  ((CircleImageView) view).drawInitials(initials, textSize, textBold);
                }
                return false;
              }
            }).a(view);

  }

  /**
   * imageKey is a file path here.
   */
  private void loadLocalImage(ImageView view, String imageKey, String initials, int textSize, boolean textBold) {
    File imageFile = new File(imageKey);
    com.bumptech.glide.f.g options;
    if (view instanceof CircleImageView) {
      options = new com.bumptech.glide.f.g()
        .e()
        .b(com.bumptech.glide.load.engine.i.a);
    } else {
      options = new com.bumptech.glide.f.g()
        .b(ResourceUtils.getDrawable2(R.drawable.contact))
        .b(new com.bumptech.glide.g.b_2(imageFile.lastModified()))
        .e()
        .b(com.bumptech.glide.load.engine.i.a)
        .a(getPlaceholderResId(false));
    }

    com.bumptech.glide.c_2.b(com.a.a.b_2.a())
      .a(imageKey)
      .a(options)
      .a(new com.bumptech.glide.f.f<Drawable>() {
        @Override
        public boolean a(GlideException e, Object o, com.bumptech.glide.f.a.h<Drawable> target, boolean isFirstResource) {
          c.a.a_2.b(e);
          // On failure the initials use a fixed size of 15 in bold, not the caller's textSize and
          // textBold.
          if (view instanceof CircleImageView) {
            ((CircleImageView) view).drawInitialsWithSize(initials, 15.0F, true);
          }
          return false;
        }

        @Override
        public boolean a(Drawable drawable, Object o, com.bumptech.glide.f.a.h<Drawable> target, com.bumptech.glide.load.a_2 dataSource, boolean isFirstResource) {
          return false;
        }
      }).a(view);
  }

  private static int getPlaceholderResId(boolean isGroup) {
    return isGroup ? R.mipmap.group_icon_stroke : R.drawable.contact;
  }

}
