/*
 * Animation step that always cancels the current animation and plays only while the host
 * animationState is a ProcessingState. When it ends it reports to the host through
 * onAnimationFinished. Start delay, preparation, start and intermediate steps keep the
 * AnimationLifecycle$_CC defaults.
 */
package ixrerex.scanui;

import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle;
import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle$_CC;

public final class IdleAnimation implements AnimationLifecycle {
    public final ScanAnimationController host;

    public IdleAnimation(ScanAnimationController scanAnimationController) {
        this.host = scanAnimationController;
    }

    @Override // com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle
    public final boolean getCancelCurrent() {
        // Fixed to true instead of the interface default.
        return true;
    }

    @Override // com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle
    public final void onEnd() {
        AnimationLifecycle$_CC.$default$onEnd(this);
        this.host.onAnimationFinished();
    }

    @Override // com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle
    public final boolean shouldPlay() {
        // A null animationState or any other state type returns false.
        return this.host.animationState instanceof ProcessingState;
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
