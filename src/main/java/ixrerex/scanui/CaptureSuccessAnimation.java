/*
 * Animation step that shows the capture-success prompt through the host controller when it is
 * prepared. Every other lifecycle callback and flag uses the interface defaults from
 * AnimationLifecycle$_CC. The host is fixed at construction and is the only state it uses.
 */
package ixrerex.scanui;

import com.ixrerex.defaultui.R;
import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle;
import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle$_CC;

public final class CaptureSuccessAnimation implements AnimationLifecycle {
    public final ScanAnimationController host;

    public CaptureSuccessAnimation(ScanAnimationController scanAnimationController) {
        this.host = scanAnimationController;
    }

    @Override // com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle
    public final void onPrepare() {
        AnimationLifecycle$_CC.$default$onPrepare(this);
        // The default preparation runs first and the prompt is shown after it.
        this.host.showPrompt(R.string.ixrerex_id_scan_prompt_capture_success);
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
    public void onIntermediate(int i) {
        AnimationLifecycle$_CC.$default$onIntermediate(this, i);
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
