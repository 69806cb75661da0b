package ai.pop.talk.customglide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Adds the DownloadKey loader to Glide. The build runs no annotation processor, so there is no
 * generated AppGlideModule and Glide finds this module through the manifest instead:
 * {@code <meta-data android:name="ai.pop.talk.customglide.PopGlideModule" android:value="GlideModule"/>}
 * inside {@code <application>}.
 */
public class PopGlideModule implements GlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        registry.prepend(DownloadKey.class, InputStream.class, new DownloadKeyLoader.Factory());
    }
}
