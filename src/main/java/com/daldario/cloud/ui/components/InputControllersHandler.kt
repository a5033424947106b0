package com.daldario.cloud.ui.components

import android.view.View

/** Handle send button click to send typed or recognized text */
@Deprecated("Will be removed in a future release")
interface InputControllersHandler : ChatComponent<Unit> {

    /** Apply response UI state, e.g., update send button state */
    fun applyState(icState: InputCmpState, forceState: Boolean = false)

    /**
     * Takes a state and returns a state; null means no handler is set.
     */
    var onStateChange: ((InputCmpState) -> InputCmpState)?
    var isViewEnabled: Boolean
    fun setSendClickListener(clickListener: View.OnClickListener)

    fun setUIConfig(config: SendUIConfig)
}
