/*
 * Declares keys for custom chat text, guarded by a source-only string annotation.
 */
package com.daldario.cloud.ui.structure.providers

import androidx.annotation.StringDef

@Deprecated("Will be removed in future release")
object ChatCustomText {

    @StringDef
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.CLASS, AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER)
    annotation class CustomText

    const val CustomNoAnswerText = "custom_no_answer_text"
}
