package com.taltalia.everyday.imageview_magnify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * An ImageView whose image can be zoomed (pinch or double tap), panned and rotated once zoom is
 * enabled, and moved with an animation from or to the place where another view shows it.
 * <p>
 * ImageView lays the image out for its scale type (the base rect); on top of that this view keeps
 * a scale and a rotation about the image centre and the offset of that centre from the base
 * rect's centre. A single tap is a click.
 */
public class PhotoView extends ImageView {

    /**
     * The upper bound settle enforces; a double tap zooms to half of it.
     */
    private static final float MAX_SCALE = 4;
    private static final int ANIMATION_DURATION = 300;

    private boolean zoomEnabled;
    private float scale = 1;
    private float rotation;
    private float transX, transY;
    //Clips the drawing while the image animates from or to a view that crops it
    private RectF clip;
    //A snapshot waiting for this view's size and image before it can be animated from
    private ImageTransformState pendingFrom;
    private ValueAnimator animator;
    private final Matrix matrix = new Matrix();
    private final Matrix gestureMatrix = new Matrix();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final RotationGestureDetector rotationDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Gestures are ignored while animating, since every frame overwrites scale,
                // rotation and offsets.
                if (!isAnimating()) {
                    // distanceX and distanceY are old minus new position, so they are subtracted
                    // to follow the finger.
                    transX -= distanceX;
                    transY -= distanceY;
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A zoomed image goes back to its base size, otherwise it zooms in about the tap
                float f = scale > 1 ? 1 / scale : MAX_SCALE / 2 / scale;
                // Example: at scale 1, f is 2 and the image doubles; at scale 3, f is 1/3 and it
                // returns to 1.
                gestureMatrix.setScale(f, f, e.getX(), e.getY());
                // Scale and rotation are kept about the image centre, so zooming about the tap
                // only moves that centre, which gives the new offsets.
                float[] offset = centerOffsetAfter(gestureMatrix);
                settle(scale * f, rotation, offset[0], offset[1]);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!isAnimating()) {
                    float f = detector.getScaleFactor();
                    gestureMatrix.setScale(f, f, detector.getFocusX(), detector.getFocusY());
                    // The focus stays put because the centre moves as scaling about the focus
                    // would move it.
                    scale *= f;
                    moveCenter(gestureMatrix);
                }
                return true;
            }
        });
        rotationDetector = new RotationGestureDetector(new OnRotateListener() {
            @Override
            public void onRotate(float deltaAngle, float pivotX, float pivotY) {
                if (!isAnimating()) {
                    gestureMatrix.setRotate(deltaAngle, pivotX, pivotY);
                    rotation += deltaAngle;
                    moveCenter(gestureMatrix);
                }
            }
        });
    }

    public void enableZoom() {
        zoomEnabled = true;
    }

    public void disableZoom() {
        zoomEnabled = false;
    }

    /**
     * Snapshot of where the image is shown: the view's rect, the image's rect (its bounding box
     * when rotated), the part of the image the view shows and the image centre, all in screen
     * coordinates, with the view's own rect, the scale, the rotation and the scale type.
     */
    public ImageTransformState getInfo() {
        int[] location = new int[2];
        getLocationOnScreen(location);
        RectF view = new RectF(0, 0, getWidth(), getHeight());
        RectF start = new RectF(view);
        start.offset(location[0], location[1]);
        RectF image = imageRect(scale, rotation, transX, transY);
        image.offset(location[0], location[1]);
        RectF crop = new RectF(image);
        // RectF.intersect leaves the rect unchanged when there is no overlap, so crop is then the
        // whole image rect.
        crop.intersect(start);
        PointF center = new PointF(image.centerX(), image.centerY());
        return new ImageTransformState(start, image, view, crop, center, scale, rotation, getScaleType());
    }

    /**
     * Shows the image first where the snapshot's view showed it, cropped as that view cropped it,
     * and animates it to this view's own layout. Waits for this view's size and image if needed.
     */
    public void animateFrom(ImageTransformState info) {
        // A newer call replaces a snapshot still waiting.
        pendingFrom = info;
        startPendingFrom();
    }

    /**
     * Animates the image to where the snapshot's view shows it, cropped as that view crops it, and
     * then runs onEnd.
     */
    public void animateTo(ImageTransformState info, Runnable onEnd) {
        // Drops a waiting animateFrom so it cannot start later over this animation.
        pendingFrom = null;
        // Turn back the shorter way round
        rotation -= Math.round((rotation - info.rotation) / 360) * 360;
        // With no clip yet, the clip starts as the whole view.
        RectF fromClip = clip != null ? new RectF(clip) : new RectF(0, 0, getWidth(), getHeight());
        animate(new float[]{scale, rotation, transX, transY}, placeOf(info), fromClip, onView(info.cropRect), onEnd);
    }

    private void startPendingFrom() {
        // The base rect and screen location need both a size and a drawable; onLayout and
        // setImageDrawable call this again.
        if (pendingFrom == null || getWidth() == 0 || getDrawable() == null) {
            return;
        }
        ImageTransformState info = pendingFrom;
        // Cleared first so later layout or image changes do not start the same animation twice.
        pendingFrom = null;
        // Ends at scale 1, no rotation, no offset; a null toClip widens the clip to the whole view
        // and then removes it.
        animate(placeOf(info), new float[]{1, 0, 0, 0}, onView(info.cropRect), null, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        startPendingFrom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        startPendingFrom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled) {
            // Without zoom ImageView gets the touches, so clicks behave as usual.
            return super.onTouchEvent(event);
        }
        // Every detector sees every event, so two fingers can scale and rotate at once.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        rotationDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // Snaps back into bounds when the last finger lifts or the gesture is cancelled.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !isAnimating()) {
            settle(scale, rotation, transX, transY);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Restoring keeps the clip and transform off anything drawn after onDraw.
        int count = canvas.save();
        if (clip != null) {
            // Clipped before the transform, so the clip stays in view coordinates and does not
            // turn with the image.
            canvas.clipRect(clip);
        }
        canvas.concat(transform(scale, rotation, transX, transY));
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }

    private boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    /**
     * Animates to the given state brought within bounds: scale between 1 and MAX_SCALE, rotation
     * a multiple of 90 degrees, and the image centred on its base place along each side where it
     * fits in the view, or else covering the view.
     */
    private void settle(float s, float r, float x, float y) {
        s = Math.max(1, Math.min(s, MAX_SCALE));
        // Example: 130 degrees goes to 90, 140 goes to 180.
        r = Math.round(r / 90) * 90;
        RectF base = baseRect();
        RectF box = imageRect(s, r, x, y);
        x += correction(box.left, box.right, base.centerX(), getWidth());
        y += correction(box.top, box.bottom, base.centerY(), getHeight());
        // Offsets within half a pixel count as already in place.
        if (s != scale || r != rotation || Math.abs(x - transX) > 0.5f || Math.abs(y - transY) > 0.5f) {
            animate(new float[]{scale, rotation, transX, transY}, new float[]{s, r, x, y}, null, null, null);
        }
    }

    /**
     * A side that fits the view is centred on home. Otherwise a gap at either edge is closed: with
     * size 1000, box 100..1600 moves by -100 and box -800..700 moves by +300.
     */
    private static float correction(float low, float high, float home, int size) {
        if (high - low <= size) {
            return home - (low + high) / 2;
        }
        return low > 0 ? -low : high < size ? size - high : 0;
    }

    /**
     * Animates scale, rotation and centre offsets from one state to the other, and the clip from
     * fromClip to toClip (toClip null: to the whole view, then no clip) unless fromClip is null.
     */
    private void animate(final float[] from, final float[] to, final RectF fromClip, final RectF toClip, final Runnable onEnd) {
        if (animator != null) {
            // The cancelled animation then skips its clip change and onEnd.
            animator.cancel();
        }
        // Fixed from the size at the start.
        final RectF clipEnd = toClip != null ? toClip : new RectF(0, 0, getWidth(), getHeight());
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                scale = mix(from[0], to[0], f);
                rotation = mix(from[1], to[1], f);
                transX = mix(from[2], to[2], f);
                transY = mix(from[3], to[3], f);
                // Animations without fromClip leave the clip as it is.
                if (fromClip != null) {
                    clip = new RectF(mix(fromClip.left, clipEnd.left, f), mix(fromClip.top, clipEnd.top, f),
                            mix(fromClip.right, clipEnd.right, f), mix(fromClip.bottom, clipEnd.bottom, f));
                }
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // onAnimationEnd also follows a cancel, so this flag tells the two apart.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (canceled) {
                    return;
                }
                if (fromClip != null) {
                    clip = toClip;
                }
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        animator.start();
    }

    private static float mix(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }

    /**
     * The state that shows this view's image where the snapshot's view showed its image: the
     * scale makes the (rotated) image as wide as the snapshot's image rect.
     */
    private float[] placeOf(ImageTransformState info) {
        RectF base = baseRect();
        double angle = Math.toRadians(info.rotation);
        // The rotated base box is w|cos| + h|sin| wide at scale 1. Example: base 400x300 at 90
        // degrees is 300 wide, so a 600-wide snapshot gives scale 2.
        float s = (float) (info.imageRect.width()
                / (base.width() * Math.abs(Math.cos(angle)) + base.height() * Math.abs(Math.sin(angle))));
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Offsets are the snapshot centre in this view's coordinates minus the base centre.
        return new float[]{s, info.rotation, info.center.x - location[0] - base.centerX(),
                info.center.y - location[1] - base.centerY()};
    }

    /**
     * Copy of a rect in screen coordinates, in this view's coordinates.
     */
    private RectF onView(RectF screenRect) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        RectF rect = new RectF(screenRect);
        rect.offset(-location[0], -location[1]);
        return rect;
    }

    /**
     * The image rect as ImageView lays it out for the scale type.
     */
    private RectF baseRect() {
        Drawable drawable = getDrawable();
        // Without a drawable the base rect is empty at the origin.
        RectF rect = drawable == null ? new RectF() : new RectF(drawable.getBounds());
        getImageMatrix().mapRect(rect);
        return rect;
    }

    private Matrix transform(float s, float r, float x, float y) {
        RectF base = baseRect();
        // Scale, then rotate, both about the base centre, then translate, so x and y are the
        // centre's offset.
        matrix.setScale(s, s, base.centerX(), base.centerY());
        matrix.postRotate(r, base.centerX(), base.centerY());
        matrix.postTranslate(x, y);
        // Returns the shared matrix; the next call overwrites it.
        return matrix;
    }

    private RectF imageRect(float s, float r, float x, float y) {
        RectF rect = baseRect();
        transform(s, r, x, y).mapRect(rect);
        return rect;
    }

    /**
     * The centre offsets once the image centre is moved by the given matrix.
     */
    private float[] centerOffsetAfter(Matrix m) {
        RectF base = baseRect();
        // The current image centre.
        float[] point = {base.centerX() + transX, base.centerY() + transY};
        m.mapPoints(point);
        return new float[]{point[0] - base.centerX(), point[1] - base.centerY()};
    }

    private void moveCenter(Matrix m) {
        float[] offset = centerOffsetAfter(m);
        transX = offset[0];
        transY = offset[1];
        invalidate();
    }
}
