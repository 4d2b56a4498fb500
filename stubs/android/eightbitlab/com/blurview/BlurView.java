// Stand-in for BlurView (eightbitlab.com.blurview), written for this project from its callers
// (LoginActivity, RegisterActivity): a plain FrameLayout that draws its children over what lies
// behind it, without blurring it.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Blurring would sample rootView; here the settings are taken and left unused. */
    public ControllerSettings setupWith(ViewGroup rootView) {
        return new ControllerSettings();
    }

    public static class ControllerSettings {
        public ControllerSettings windowBackground(Drawable windowBackground) {
            return this;
        }

        public ControllerSettings blurAlgorithm(BlurAlgorithm algorithm) {
            return this;
        }

        public ControllerSettings blurRadius(float radius) {
            return this;
        }
    }
}
