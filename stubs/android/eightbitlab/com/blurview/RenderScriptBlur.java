// Stand-in for BlurView's RenderScriptBlur (eightbitlab.com.blurview), written for this project
// from its callers (LoginActivity, RegisterActivity): it blurs nothing.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur implements BlurAlgorithm {
    public RenderScriptBlur(Context context, boolean canModifyBitmap) {
    }
}
