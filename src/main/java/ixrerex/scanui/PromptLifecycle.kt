/*
 * Fills in and fades in the secondary prompt, but only when the state before the latest transition
 * was active or capturing.
 */
package ixrerex.scanui

import android.view.View
import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle
import com.ixrerex.defaultui.view.scan.animationhandler.viewstores.fadeAndScaleTo

class PromptLifecycle(private val controller: ScanAnimationController): AnimationLifecycle {

    /**
     * Reads lastScanState rather than currentScanState, so the decision rests on the state that
     * the latest transition replaced.
     */
    override fun shouldPlay(): Boolean {
        val lastState = controller.lastScanState
        return lastState is ActiveScanState ||
                lastState is CapturingScanState
    }

    override fun onStart() {
        // The text is set here, before onEnd fades the prompt in.
        controller.secondaryPrompt?.apply { text = controller.getScanPrompt() }
    }

    override fun onEnd() {
        controller.secondaryPrompt?.fadeAndScaleTo(
            View.VISIBLE,
            delay = 50)
        controller.showScanUiElements()
    }
}
