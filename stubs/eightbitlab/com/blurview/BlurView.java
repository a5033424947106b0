// Stand-in for the BlurView library (not served by the registries): a frame that draws the blurred content of the
// root view behind it, then its own children.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    private static final int SCALE = 8;

    private ViewGroup rootView;
    private BlurAlgorithm algorithm;
    private Drawable frameClearDrawable;
    private float blurRadius = 16f;
    private boolean drawingRoot;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView setupWith(ViewGroup rootView, BlurAlgorithm algorithm) {
        this.rootView = rootView;
        this.algorithm = algorithm;
        setWillNotDraw(false);
        invalidate();
        return this;
    }

    public BlurView setFrameClearDrawable(Drawable drawable) {
        this.frameClearDrawable = drawable;
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        this.blurRadius = radius;
        invalidate();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        // The root view draws this view too: that inner call draws nothing.
        if (drawingRoot) return;
        // This stub re-renders and blurs the root at one eighth size only when this view draws
        // itself; the library instead updates its blur from a pre-draw listener on the root view.
        if (rootView != null && algorithm != null && getWidth() > 0 && getHeight() > 0) {
            Bitmap snapshot = Bitmap.createBitmap(Math.max(1, getWidth() / SCALE), Math.max(1, getHeight() / SCALE),
                    Bitmap.Config.ARGB_8888);
            Canvas snapshotCanvas = new Canvas(snapshot);
            int[] root = new int[2], self = new int[2];
            rootView.getLocationInWindow(root);
            getLocationInWindow(self);
            snapshotCanvas.scale(1f / SCALE, 1f / SCALE);
            snapshotCanvas.translate(root[0] - self[0], root[1] - self[1]);
            if (frameClearDrawable != null) {
                frameClearDrawable.setBounds(0, 0, rootView.getWidth(), rootView.getHeight());
                frameClearDrawable.draw(snapshotCanvas);
            }
            drawingRoot = true;
            try {
                rootView.draw(snapshotCanvas);
            } finally {
                drawingRoot = false;
            }
            Bitmap blurred = algorithm.blur(snapshot, blurRadius / SCALE);
            canvas.drawBitmap(blurred, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        super.draw(canvas);
    }
}
