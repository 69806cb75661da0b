// Stand-in for app.com.grammer.cropper.CropImageView, the app's renamed copy of ArthurHub's
// Android-Image-Cropper, which no registry here serves. Only the option enums the app passes to
// CropImage.ActivityBuilder are present; there is no interactive crop view.
package app.com.grammer.cropper;

public class CropImageView {

    private CropImageView() {
    }

    /** When the crop guidelines are drawn. */
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }

    /** Shape of the crop window; the saved image is rectangular either way. */
    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
