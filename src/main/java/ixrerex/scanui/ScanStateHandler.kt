/*
 * Tracks scan and detail states and turns each scan-state transition into prompt and animation
 * changes on two text views. transitionTo asks canTransitionTo, moves the current state into
 * lastScanState and then calls applyScanState. applyScanState maps each state type to a prompt
 * update, a UI reveal, the processing animation or cancelled animations. context, primaryPrompt,
 * secondaryPrompt and scanFragment are assigned from outside, and while they are null the steps
 * that use them are skipped or fall back to zero. The transition and detail setters are
 * synchronized on the instance.
 */
package ixrerex.scanui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.LifecycleOwner
import com.ixrerex.commons.log.Log
import com.ixrerex.defaultui.R
import com.ixrerex.defaultui.view.ScanFragment
import com.ixrerex.defaultui.view.scan.animationhandler.AnimationHandler
import com.ixrerex.defaultui.view.scan.animationhandler.animations.ShowProcessingAnimation
import com.ixrerex.defaultui.view.scan.animationhandler.viewstores.fadeAndScaleTo
import com.ixrerex.sdk.enums.IxrerexScanMode

/**
 * Handles the state of the scan fragment.
 * e.g. displays a prompt according to the scan state
 */
open class ScanStateHandler(val animationHandler: AnimationHandler) : ScanDetailListener {

    constructor() : this(AnimationHandler())

    var context: Context? = null

    var primaryPrompt: AppCompatTextView? = null
    var secondaryPrompt: AppCompatTextView? = null

    var scanFragment: ScanFragment? = null

    /**
     * Only transitionTo and restoreState write these: last holds the state the latest transition
     * replaced, and current holds the one most recently applied.
     */
    var lastScanState: ScanState? = null
    var currentScanState: ScanState? = null
    /**
     * Same pairing for detail states, updated only by setDetailState.
     */
    var lastDetailState: ScanDetailState? = null
    var detailState: ScanDetailState? = null

    var lifecycleOwner: LifecycleOwner? = null

    override fun restoreState(savedState: Bundle?) {
        // Restoring does not call applyScanState, so no prompt or animation change follows it.
        lastScanState = ScanState.restore(savedState?.getBundle("lastScanState"))
        currentScanState = ScanState.restore(savedState?.getBundle("currentScanState"))
    }

    open fun reset() {}

    /**
     * Allows every transition by default; an override that returns false makes transitionTo log a
     * warning and leave both state fields unchanged.
     */
    open fun canTransitionTo(scanState: ScanState): Boolean {
        return true
    }

    @Synchronized
    fun transitionTo(state: ScanState) {
        if (!canTransitionTo(state)) {
            Log.w("Animations", "Can not transition from $currentScanState to $state -> skipping.. ")
            return
        }
        Log.v("Animations", "Scan state transition $currentScanState -> $state")
        // The shift happens before applyScanState, so anything reading lastScanState during the
        // apply sees the previous state.
        lastScanState = currentScanState
        currentScanState = state
        applyScanState(state)
    }

    @Synchronized
    open fun applyScanState(state: ScanState) {
        // Types not listed fall to else and change nothing; for ActiveScanState the primary prompt
        // is hidden instantly when the mode has no prompt or setPromptText returns null.
        when (state) {
            is ActiveScanState -> {
                getScanModePrompt()?.let {
                    setPromptText(it) ?: primaryPrompt?.fadeAndScaleTo(View.INVISIBLE, duration = 0)
                } ?: primaryPrompt?.fadeAndScaleTo(View.INVISIBLE, duration = 0)
            }
            is ShowUiScanState -> {
                showScanUiElements()
            }
            // StoppedScanState and HiddenScanState are matched by equality, the other cases by
            // type.
            StoppedScanState -> {
                animationHandler.cancelCurrentAnimations()
            }
            HiddenScanState -> {
                // Plays the processing animation with extraction disabled.
                showProcessing(false)
            }
            is CancelScanState -> {
                secondaryPrompt?.fadeAndScaleTo(View.INVISIBLE)
                animationHandler.cancelCurrentAnimations()
            }
            else -> {}
        }
    }

    fun getScanModePrompt(): Int? {
        // A null fragment, scan part or mode, or a mode not listed here, yields null, which
        // callers treat as a signal to hide the primary prompt.
        return when (scanFragment?.scanPart?.scanMode) {
            IxrerexScanMode.ZOOM -> R.string.ixrerex_id_scan_prompt_zoom_barcode
            IxrerexScanMode.TEMPLATE -> R.string.ixrerex_identity_scan_prompt_initial
            IxrerexScanMode.FACE -> R.string.ixrerex_liveness_prompt_no_target
            IxrerexScanMode.ID_LANDSCAPE -> R.string.ixrerex_id_scan_prompt_center_id
            else -> null
        }
    }

    open fun showScanUiElements() {
        // Only logs here; subclasses supply the actual UI.
        Log.v("ScanStateHandler", "showScanUiElementsIfRequired")
    }

    @Synchronized
    override fun setDetailState(state: ScanDetailState) {
        lastDetailState = detailState
        detailState = state
    }

    /**
     * Shows a new prompt based on the provided resource and id
     *
     * @param id
     * The id of the new prompt
     */
    fun setPromptText(id: Int): Unit? {
        // Returns null when context or primaryPrompt is unset and Unit otherwise, which lets
        // callers chain ?: to hide the prompt.
        val context = context ?: return null
        val prompt = primaryPrompt ?: return null
        val message = context.getString(id)
        // The prompt is made visible even for an empty message, in which case its previous text
        // stays.
        prompt.fadeAndScaleTo(View.VISIBLE, duration = 0)
        if(message.isNotEmpty()) {
            prompt.text = message
            // Focusing the prompt, sending a focus event and announcing it lead accessibility
            // services to read the new text.
            prompt.requestFocus()
            prompt.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
            prompt.announceForAccessibility(prompt.text)
        }
        return Unit
    }

    fun updateTopMargin(top: Int, bottom: Int) {
        // Without a context every dimension here becomes 0.
        val defaultMargin = context?.resources?.getDimensionPixelSize(R.dimen.ixrerex_padding_medium)?: 0
        secondaryPrompt?.setPaddingRelative(defaultMargin, 0, defaultMargin, 0)
        // The lower bound is the clear-icon width plus the medium padding.
        val minMargin = (context?.resources?.getDimensionPixelSize(R.dimen.ixrerex_ic_clear_width)?: 0) + (context?.resources?.getDimensionPixelSize(R.dimen.ixrerex_padding_medium)?: 0)
        // Example: top 0 and bottom 2000 give 360; with a minMargin of 400 the top margin becomes
        // 400. It is applied only when the layoutParams are MarginLayoutParams.
        val margin = ((bottom - top) * 0.18f).toInt()
        (secondaryPrompt?.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = margin.coerceAtLeast(minMargin)
    }

    fun showProcessing(show: Boolean) {
        // Passes show to setEnableExtraction on the animation's properties; the only call in this
        // class passes false.
        animationHandler.playAnimation(ShowProcessingAnimation::class.java,
            onProperties = { it.setEnableExtraction(show) })
    }
}
