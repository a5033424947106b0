/*
 * Drives the prompt around a flip-the-document step. On start it plays the tilt-card hide
 * animation and shows the flip-to-back prompt. On end it restores the scan-mode prompt, resets the
 * prompt position and shows the scan UI again.
 */
package ixrerex.scanui

import android.view.View
import com.ixrerex.defaultui.R
import com.ixrerex.defaultui.view.scan.animationhandler.animations.HideTiltCardAnimation
import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle
import com.ixrerex.defaultui.view.scan.animationhandler.viewstores.fadeAndScaleTo

class FlipToBackLifecycle(private val controller: ScanAnimationController): AnimationLifecycle {

    override val startDelay: Long = 900

    override fun onStart() {
        controller.animationHandler.playAnimation(HideTiltCardAnimation::class.java, ScanningPlayAnimation(controller))
        controller.setPromptMode(2)
        controller.setPromptVisibility(View.VISIBLE)
        controller.setPromptText(R.string.ixrerex_id_scan_prompt_flip_to_back)
    }

    override fun onEnd() {
        super.onEnd()
        controller.setPromptVisibility(View.VISIBLE)
        // Hides the primary prompt instantly (duration 0) when the scan mode has no prompt or when
        // setPromptText returns null, so the flip-to-back text is not left on screen.
        controller.getScanModePrompt()?.let {
            controller.setPromptText(it) ?: controller.primaryPrompt?.fadeAndScaleTo(View.INVISIBLE, duration = 0)
        } ?: controller.primaryPrompt?.fadeAndScaleTo(View.INVISIBLE, duration = 0)
        controller.setPromptPosition(PromptPosition.DEFAULT)
        controller.showScanUiElements()
    }
}
