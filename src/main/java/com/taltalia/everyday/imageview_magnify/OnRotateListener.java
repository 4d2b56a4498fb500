package com.taltalia.everyday.imageview_magnify;

/**
 * Callback interface to notify listeners of gestures
 */
interface OnRotateListener {

    /**
     * Callback method to be invoked when a rotation is detected
     * @param deltaAngle The delta angle, NOT the absolute angle
     * @param pivotX The x coordinate of the midpoint between the two fingers
     * @param pivotY The y coordinate of the midpoint between the two fingers
     */
    void onRotate(float deltaAngle, float pivotX, float pivotY);
}
