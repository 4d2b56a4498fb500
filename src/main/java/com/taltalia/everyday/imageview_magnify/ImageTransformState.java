/*
 * Holds a snapshot of an image view's transform: its start, image, view and crop rectangles, its
 * center point, scale, rotation and scale type.
 */
package com.taltalia.everyday.imageview_magnify;

import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.ImageView;

public class ImageTransformState {

    RectF startRect = new RectF();
    RectF imageRect = new RectF();
    RectF viewRect = new RectF();
    RectF cropRect = new RectF();
    PointF center = new PointF();
    float scale;
    ImageView.ScaleType scaleType;
    float rotation;

    public ImageTransformState(RectF startRect, RectF imageRect, RectF viewRect, RectF cropRect, PointF center, float scale, float rotation, ImageView.ScaleType scaleType) {
        // set() copies the values into this object's own RectF and PointF instances, so later
        // changes to the caller's objects do not alter the snapshot.
        this.startRect.set(startRect);
        this.imageRect.set(imageRect);
        this.viewRect.set(viewRect);
        this.scale = scale;
        this.scaleType = scaleType;
        this.rotation = rotation;
        this.cropRect.set(cropRect);
        this.center.set(center);
    }
}
