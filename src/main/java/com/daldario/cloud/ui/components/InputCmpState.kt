/*
 * Input UI states, each with IME options plus a hint and an autocomplete flag that can change at
 * runtime.
 */
package com.daldario.cloud.ui.components

import android.view.inputmethod.EditorInfo

@Deprecated("Will be removed in a future release")
enum class InputCmpState(val imeOptions: Int, var inputHint: String? = null, var autocompleteEnabled: Boolean = false) {
        /** No changes in UI */
        None(EditorInfo.IME_ACTION_NONE),
        /** Send button shown */
        Send(EditorInfo.IME_ACTION_SEND),
        /** The input view should be temporary disabled */
        Idle(EditorInfo.IME_FLAG_NO_ENTER_ACTION or EditorInfo.IME_ACTION_NONE);

        /**
         * Enum constants are single shared instances, so this changes the hint and flag for every
         * holder of the state.
         */
        fun update(inputHint: String?, autocompleteEnabled: Boolean) {
                this.inputHint = inputHint
                this.autocompleteEnabled = autocompleteEnabled
        }

        companion object {
                fun getPassiveState(passiveState: InputCmpState) = passiveState

                /**
                 * Returns true for each of the three constants.
                 */
                fun isPassiveState(state: InputCmpState) =
                        state == None || state == Idle || state == Send
        }
}
