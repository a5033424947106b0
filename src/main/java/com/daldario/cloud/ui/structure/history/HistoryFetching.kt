/*
 * Declares the two fetch directions as integer constants with a source-only marker annotation.
 */
package com.daldario.cloud.ui.structure.history

import androidx.annotation.IntDef

@Deprecated("Will be removed in future release")
object HistoryFetching {
    @IntDef
    @Retention(AnnotationRetention.SOURCE)
    annotation class FetchDirection

    /**
     * The sign encodes the direction: positive means newer, negative means older.
     */
    const val Newer = 1
    const val Older = -1
}
