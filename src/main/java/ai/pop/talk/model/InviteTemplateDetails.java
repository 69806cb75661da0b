/*
 * Holds an invite template set and its format version, read by Gson from the JSON keys "mms",
 * "template" and "formatVersion", and passed between Android components as a Parcelable. The
 * template map is keyed by attempt number written as a decimal string, and getTemplateForAttempt
 * looks up the text for one invite attempt. writeToParcel and the private Parcel constructor share
 * one fixed layout. CREATOR uses that layout when Android rebuilds an instance.
 */
package ai.pop.talk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class InviteTemplateDetails implements Parcelable {

    @Expose
    @SerializedName("mms")
    private boolean mms;

    @Expose
    @SerializedName("template")
    private Map<String, String> template;

    @Expose
    @SerializedName("formatVersion")
    private String formatVersion;

    public Map<String, String> getTemplate() {
        return template;
    }

    public void setTemplate(Map<String, String> template) {
        this.template = template;
    }

    public String getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(String formatVersion) {
        this.formatVersion = formatVersion;
    }

    /**
     * Turns the attempt into decimal text before the lookup, so attempt 3 reads the entry under
     * key "3". An attempt with no entry returns null.
     */
    public String getTemplateForAttempt(int attempt) {
        return template.get(String.valueOf(attempt));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The entry count goes first so the reader knows how many key/value pairs follow. Map
        // iteration order does not matter, because the reader puts each pair back into a map.
        dest.writeInt(template.size());
        for (Map.Entry<String, String> entry : template.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
        dest.writeString(this.formatVersion);
        // The flag is stored as one byte, 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte((byte) (this.mms ? 1 : 0));
    }

    public InviteTemplateDetails() {
    }

    /**
     * Reads in the exact order writeToParcel wrote: count, then key/value pairs, then
     * formatVersion, then mms.
     */
    private InviteTemplateDetails(Parcel in) {
        int size = in.readInt();
        this.template = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            String value = in.readString();
            template.put(key, value);
        }
        this.formatVersion = in.readString();
        this.mms = in.readByte() != 0;
    }

    public static final Creator<InviteTemplateDetails> CREATOR = new Creator<InviteTemplateDetails>() {
        @Override
        public InviteTemplateDetails createFromParcel(Parcel in) {
            return new InviteTemplateDetails(in);
        }

        @Override
        public InviteTemplateDetails[] newArray(int size) {
            return new InviteTemplateDetails[size];
        }
    };

    public boolean isMms() {
        return mms;
    }

    public void setMms(boolean mms) {
        this.mms = mms;
    }
}
