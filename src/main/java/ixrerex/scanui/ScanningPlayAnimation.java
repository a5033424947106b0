/*
 * Animation step that plays only while the host scanState, not its animationState, is a
 * CaptureState. Every other callback keeps the AnimationLifecycle$_CC defaults, so unlike the flip
 * and idle steps it does not report to the host when it ends.
 */
package ixrerex.scanui;

import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle;
import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle$_CC;

public final class ScanningPlayAnimation implements AnimationLifecycle {
    public final ScanAnimationController host;

    public ScanningPlayAnimation(ScanAnimationController scanAnimationController) {
        this.host = scanAnimationController;
    }

    @Override // com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle
    public final boolean shouldPlay() {
        // A null scanState fails instanceof and gives false.
        return this.host.scanState instanceof CaptureState;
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
    public void onPrepare() {
        AnimationLifecycle$_CC.$default$onPrepare(this);
    }

    @Override
    public void onStart() {
        AnimationLifecycle$_CC.$default$onStart(this);
    }
}
