/*
 * Describes one media file by remote URL, local path, content Uri and attachment source string,
 * and passes as a Parcelable. All four fields are final and set once, either by the public
 * constructor or by the Parcel constructor that CREATOR calls.
 */
package ai.pop.talk.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.URL;

public class MediaFileInfo implements Parcelable {
    private final URL mediaFileUrl;
    private final String mediaFilePath;
    private final Uri mediaFileContentUri;
    private final String attachmentSource;

    public MediaFileInfo(URL mediaFileUrl, String mediaFilePath, Uri mediaFileContentUri, String attachmentSource) {
        this.mediaFileUrl = mediaFileUrl;
        this.mediaFilePath = mediaFilePath;
        this.mediaFileContentUri = mediaFileContentUri;
        this.attachmentSource = attachmentSource;
    }

    public URL getMediaFileUrl() {
        return mediaFileUrl;
    }

    protected MediaFileInfo(Parcel in) {
        // readValue reads back the type tag that writeValue stored, so the URL returns as a
        // Serializable and the Uri as a Parcelable. A field written as null reads back as null.
        mediaFileUrl = (URL) in.readValue(URL.class.getClassLoader());
        mediaFilePath = in.readString();
        mediaFileContentUri = (Uri) in.readValue(Uri.class.getClassLoader());
        attachmentSource = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the same order the Parcel constructor reads them. Reordering
        // either side shifts every later field.
        dest.writeValue(mediaFileUrl);
        dest.writeString(mediaFilePath);
        dest.writeValue(mediaFileContentUri);
        dest.writeString(attachmentSource);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaFileInfo> CREATOR = new Creator<MediaFileInfo>() {
        @Override
        public MediaFileInfo createFromParcel(Parcel in) {
            return new MediaFileInfo(in);
        }

        @Override
        public MediaFileInfo[] newArray(int size) {
            return new MediaFileInfo[size];
        }
    };

    public String getAttachmentSource() {
        return attachmentSource;
    }

    public String getMediaFilePath() {
        return mediaFilePath;
    }
}
