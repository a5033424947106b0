// Stand-in for the BlurView library (not served by the registries): the blur applied to the snapshot behind a BlurView.
package eightbitlab.com.blurview;

import android.graphics.Bitmap;

public interface BlurAlgorithm {
    /** Returns the bitmap blurred with the given radius (in pixels of the bitmap). */
    Bitmap blur(Bitmap bitmap, float radius);
}
