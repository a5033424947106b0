package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.StatementScope

/**
 * An element that can be kept in the chat's storage: its type, time, scope, status and id.
 */
interface StorableChatElement {
    val type: Int
    val timestamp: Long
    val scope: StatementScope
    val status: Int
    val id: String?

    /**
     * True once the element may be kept; until then it can still be removed.
     */
    fun isStorageReady(): Boolean = true
}
