// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper), written for
// this project from its caller (CaloriesIncomeFragment), which only names its Guidelines.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    /** When the crop window shows its guidelines. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
