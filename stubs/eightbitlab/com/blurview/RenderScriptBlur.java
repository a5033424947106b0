// Stand-in for the BlurView library (not served by the registries): the blur for older devices, the same box blur.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur extends RenderEffectBlur {

    public RenderScriptBlur(Context context) {
    }
}
