/*
 * A "userTyping" user event that carries an input method and a typing status.
 */
package com.daldario.cloud.ui.structure

import androidx.annotation.IntDef
import com.daldario.cloud.integration.bot.models.InputMethod
import com.daldario.cloud.integration.core.UserEvent

/**
 * The flag passed to UserEvent is true for InputInProgress and SourceChanged, and false for
 * InputStopped.
 */
@Deprecated(message = "Will be removed in future release")
internal open class UserInputEvent(
    val input: InputMethod = InputMethod.None,
    @InputStatus  val status: Int
) : UserEvent(
    "userTyping",
    status == InputInProgress || status == SourceChanged
) {

    /**
     * Derived from the input on every read.
     */
    val source: String
        get() {
            return input.toInputSource()
        }

    companion object {
        @Retention(AnnotationRetention.SOURCE)
        @IntDef(
            InputInProgress,
            InputStopped,
            SourceChanged
        )
        /**
         * IntDef lets lint limit status to the three constants below; SOURCE retention keeps it to
         * source checks only.
         */
        annotation class InputStatus
        const val InputInProgress: Int = 0
        const val InputStopped: Int = 1
        const val SourceChanged: Int = 2
    }
}
