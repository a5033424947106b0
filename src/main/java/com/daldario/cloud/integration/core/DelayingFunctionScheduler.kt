/*
 * Runs each function on the calling thread, but only once at least maxDelay ms have passed since
 * the previous run finished. It blocks the caller until then.
 */
package com.daldario.cloud.integration.core

import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

@Deprecated("Will be removed in a future release")
class DelayingFunctionScheduler(private val maxDelay: Long) : FunctionScheduler {
    private var lastEventTime: Long = 0

    override fun schedule(function: () -> Unit) {
        val delta = System.currentTimeMillis() - lastEventTime
        // For example, with maxDelay 500 and 200 ms since the last run, the wait is 300 ms. The
        // first call waits nothing, because lastEventTime starts at 0.
        val delay = max(0L, maxDelay - delta)

        runBlocking { delay(delay) }

        try {
            function()
        } finally {
            lastEventTime = System.currentTimeMillis()
        }
    }
}
