package com.taltalia.everyday.imageview_magnify;

import android.view.MotionEvent;

/**
 * Turns two-finger movement into rotation deltas by comparing the angle of the line joining the
 * two fingers between events.
 */
public class RotationGestureDetector {

    /**
     * The deltas are in degrees.
     */
    private static final int MAX_ROTATION_ANGLE = 120;

    private OnRotateListener listener;
    private float x0, y0, x1, y1;
    private float currentSlope;
    private float previousSlope;

    public RotationGestureDetector(OnRotateListener listener) {
        this.listener = listener;
    }

    /**
     * Compute the slope of the line between two fingers (touching the screen)
     */
    private float computeSlope(MotionEvent event) {
        // Save two finger position
        x0 = event.getX(0);
        y0 = event.getY(0);
        x1 = event.getX(1);
        y1 = event.getY(1);

        // The slope is infinite or NaN when the fingers share an x coordinate; atan of an infinite
        // slope gives plus or minus 90 degrees.
        return (y1 - y0) / (x1 - x0);
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_MOVE:
                // Only process MOVE event if there are at least 2 fingers on the screen
                if (event.getPointerCount() > 1) {

                    currentSlope = computeSlope(event);
                    // atan only covers -90 to 90 degrees, so crossing the vertical jumps by about
                    // 180 degrees, for example from 89 to -89; the limit below drops that jump.
                    double currentAngle = Math.toDegrees(Math.atan(currentSlope));
                    double previousAngle = Math.toDegrees(Math.atan(previousSlope));

                    double deltaAngle = currentAngle - previousAngle;
                    if (Math.abs(deltaAngle) > MAX_ROTATION_ANGLE) {
                        // Ignore the deltaAngle when it is too "big"
                        previousSlope = currentSlope;
                        return;
                    }

                    // Get the center between two fingers
                    float pivotX = (x1 + x0) / 2;
                    float pivotY = (y1 + y0) / 2;

                    // Notify event listener
                    listener.onRotate((float) deltaAngle, pivotX, pivotY);

                    previousSlope = currentSlope;
                }
                break;


            case MotionEvent.ACTION_POINTER_DOWN:

            case MotionEvent.ACTION_POINTER_UP:

                // The baseline is reset only when exactly two pointers remain, so the next MOVE
                // gives no false jump. An up event still holds the lifted pointer, so from three
                // the baseline joins the two that stay.
                if (event.getPointerCount() == 2) {
                    previousSlope = computeSlope(event);
                } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 3) {
                    int lifted = event.getActionIndex(), a = lifted == 0 ? 1 : 0, b = lifted == 2 ? 1 : 2;
                    previousSlope = (event.getY(b) - event.getY(a)) / (event.getX(b) - event.getX(a));
                }
        }
    }

}
