/*
 * Device platform; Gson writes IOS as "iOS" and ANDROID as "android".
 */
package ai.pop.talk.model.ml;

import com.google.gson.annotations.SerializedName;

public enum Platform {
    @SerializedName("iOS")
    IOS,
    @SerializedName("android")
    ANDROID
}
