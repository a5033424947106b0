/*
 * Animation step that, when it starts, clears the host subtitle and shows a guide prompt for the
 * credential side passed at construction. The part chooses the text: BACK selects the back-side
 * guide, and any other value selects the photo-side guide. All other callbacks use the
 * AnimationLifecycle$_CC defaults. This onStart replaces the default one and does not call it.
 */
package ixrerex.scanui;

import android.widget.TextView;

import com.ixrerex.defaultui.R;
import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle;
import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle$_CC;
import com.ixrerex.sdk.enums.IxrerexCredentialPart;

public final class SidePromptAnimation implements AnimationLifecycle {
    public final ScanAnimationController host;
    public final IxrerexCredentialPart part;

    public SidePromptAnimation(ScanAnimationController scanAnimationController, IxrerexCredentialPart ixrerexCredentialPart) {
        this.host = scanAnimationController;
        this.part = ixrerexCredentialPart;
    }

    @Override // com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle
    public final void onStart() {
        TextView textView = this.host.subtitleView;
        // The subtitle view can be null; if so, only the prompt is shown.
        if (textView != null) {
            textView.setText("");
        }
        // For example, a part of BACK shows ixrerex_id_scan_guide_back_side. A null part or any
        // other side shows ixrerex_id_scan_guide_photo_side.
        this.host.showPrompt(this.part == IxrerexCredentialPart.BACK ? R.string.ixrerex_id_scan_guide_back_side : R.string.ixrerex_id_scan_guide_photo_side);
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
    public boolean shouldPlay() {
        return AnimationLifecycle$_CC.$default$shouldPlay(this);
    }
}
