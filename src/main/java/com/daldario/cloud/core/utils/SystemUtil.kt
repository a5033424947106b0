package com.daldario.cloud.core.utils

import java.util.UUID

/**
 * Time stamps and ids for statements and messages.
 */
object SystemUtil {
    /**
     * Difference between the chat service's clock and this device's, set when the service reports its time.
     */
    @JvmStatic
    var serverTimeOffset: Long = 0L

    @JvmStatic
    fun generateTimestamp(): Long = System.currentTimeMillis()

    @JvmStatic
    fun generateUniqueId(): String = UUID.randomUUID().toString()

    @JvmStatic
    fun syncedCurrentTimeMillis(): Long = System.currentTimeMillis() + serverTimeOffset
}
