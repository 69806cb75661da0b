/*
 * Device orientation categories. Gson reads and writes each one as the single-letter code given by
 * @SerializedName instead of the constant name.
 */
package ai.pop.talk.model.ml;

import com.google.gson.annotations.SerializedName;

public enum Orientation {
    @SerializedName("v")
    VERTICAL,
    @SerializedName("u")
    UPSIDE_DOWN,
    @SerializedName("r")
    LANDSCAPE_RIGHT,
    @SerializedName("l")
    LANDSCAPE_LEFT,
    @SerializedName("f")
    FLAT
}
