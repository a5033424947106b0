/*
 * Requests a page of history and reports the result to a callback.
 */
package com.daldario.cloud.ui.structure.history

@Deprecated("Will be removed in future release")
interface HistoryLoader {

    @Suppress("UNUSED_PARAMETER")
    fun onFetch(
        from: Int,
        @HistoryFetching.FetchDirection direction: Int = HistoryFetching.Older,
        callback: HistoryCallback?
    ) {
        // By default nothing is loaded. The callback gets an empty list from position 0, with the
        // requested direction echoed back.
        callback?.onReady(0, direction, listOf())
    }
}
