/*
 * Receives a batch of history elements loaded from a position in a direction.
 */
package com.daldario.cloud.ui.structure.history

import com.daldario.cloud.ui.structure.elements.StorableChatElement

@Deprecated("Will be removed in future release")
interface HistoryCallback {
    fun onReady(from: Int, direction: Int, history: List<StorableChatElement>)
}
