/*
 * Animation step that, at intermediate step 1, clears the host subtitle and shows the tilt guide
 * prompt. Any other step value gets only the default handling. All other callbacks use the
 * AnimationLifecycle$_CC defaults. The host passed at construction is its only state.
 */
package ixrerex.scanui;

import android.widget.TextView;

import com.ixrerex.defaultui.R;
import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle;
import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle$_CC;

public final class TiltPromptAnimation implements AnimationLifecycle {
    public final ScanAnimationController host;

    public TiltPromptAnimation(ScanAnimationController scanAnimationController) {
        this.host = scanAnimationController;
    }

    @Override // com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle
    public final void onIntermediate(int i) {
        // The default handling runs for every step value, before the check for step 1.
        AnimationLifecycle$_CC.$default$onIntermediate(this, i);
        if (i == 1) {
            TextView textView = this.host.subtitleView;
            // A null subtitle view is skipped, and the prompt is still shown.
            if (textView != null) {
                textView.setText("");
            }
            this.host.showPrompt(R.string.ixrerex_id_scan_guide_photo_side_tilt);
        }
    }

    @Override
    public boolean getCancelCurrent() {
        return AnimationLifecycle$_CC.$default$getCancelCurrent(this);
    }

    @Override
    public long getStartDelay() {
        return AnimationLifecycle$_CC.$default$getStartDelay(this);
    }

    @Override
    public void onEnd() {
        AnimationLifecycle$_CC.$default$onEnd(this);
    }

    @Override
    public void onPrepare() {
        AnimationLifecycle$_CC.$default$onPrepare(this);
    }

    @Override
    public void onStart() {
        AnimationLifecycle$_CC.$default$onStart(this);
    }

    @Override
    public boolean shouldPlay() {
        return AnimationLifecycle$_CC.$default$shouldPlay(this);
    }
}
