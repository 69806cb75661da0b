package com.aldevan.internal.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Who the picked media goes to, shown in the header of the preview screen: the conversation's
 * name, its number (conversation id), its image URL and the contact's profile image URL.
 */
public class ReceiverContactInfo implements Parcelable {

    private final String name;
    private final String number;
    private final String imageUrl;
    private final String profileImage;

    public ReceiverContactInfo(String name, String number, String imageUrl, String profileImage) {
        this.name = name;
        this.number = number;
        this.imageUrl = imageUrl;
        this.profileImage = profileImage;
    }

    private ReceiverContactInfo(Parcel source) {
        name = source.readString();
        number = source.readString();
        imageUrl = source.readString();
        profileImage = source.readString();
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** The profile image URL, or the conversation's image URL when there is none. */
    public String getProfileImage() {
        return TextUtils.isEmpty(profileImage) ? imageUrl : profileImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(number);
        dest.writeString(imageUrl);
        dest.writeString(profileImage);
    }

    public static final Creator<ReceiverContactInfo> CREATOR = new Creator<ReceiverContactInfo>() {
        @Override
        public ReceiverContactInfo createFromParcel(Parcel source) {
            return new ReceiverContactInfo(source);
        }

        @Override
        public ReceiverContactInfo[] newArray(int size) {
            return new ReceiverContactInfo[size];
        }
    };
}
