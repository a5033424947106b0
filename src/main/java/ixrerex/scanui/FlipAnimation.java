/*
 * Animation step that plays while the host is in a FlipState, or in any state when onlyStart is
 * set. It tells the host when it ends. Whether it cancels the running animation comes from the
 * constructor, not from the interface default. All other callbacks use the AnimationLifecycle$_CC
 * defaults.
 */
package ixrerex.scanui;

import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle;
import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle$_CC;

public final class FlipAnimation implements AnimationLifecycle {
    public final boolean cancelCurrent;
    public final ScanAnimationController host;
    public final boolean onlyStart;

    /**
     * z becomes cancelCurrent and z2 becomes onlyStart.
     */
    public FlipAnimation(boolean z, ScanAnimationController scanAnimationController, boolean z2) {
        this.cancelCurrent = z;
        this.host = scanAnimationController;
        this.onlyStart = z2;
    }

    @Override // com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle
    public final boolean getCancelCurrent() {
        return this.cancelCurrent;
    }

    @Override // com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle
    public final void onEnd() {
        AnimationLifecycle$_CC.$default$onEnd(this);
        // The host is told only after the default end handling has run.
        this.host.onAnimationFinished();
    }

    @Override // com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle
    public final boolean shouldPlay() {
        // For example, with onlyStart=true this returns true whatever the host animationState is.
        // With onlyStart=false it needs a FlipState.
        return this.host.animationState instanceof FlipState || this.onlyStart;
    }

    @Override
    public long getStartDelay() {
        return AnimationLifecycle$_CC.$default$getStartDelay(this);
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
