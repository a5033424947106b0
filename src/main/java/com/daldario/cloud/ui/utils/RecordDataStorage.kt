package com.daldario.cloud.ui.utils

/**
 * Data storage providing access to the last action (corresponding to one of the change commands)
 * performed on data container using standard generic operations (add, remove, clean).
 */
@Deprecated("Will be removed in a future release")
interface RecordDataStorage<Val> {

    /**
     * Action names stored in ActionRecord; RecordHashMap records put, remove and clear.
     */
    companion object {
        const val NoChange = "noChange"
        const val PutChange = "put"
        const val UpdateChange = "update"
        const val RemoveChange = "remove"
        const val ClearChange = "clear"
    }

    /**
     * Null until the first recorded change.
     */
    var lastActionRecord: ActionRecord<Val?>?
}
