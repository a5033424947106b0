package com.daldario.cloud.integration.core

/**
 * Function scheduler that executes all sequentially.
 */
@Deprecated("Will be removed in a future release")
internal class SimpleScheduler : FunctionScheduler {
    override fun schedule(function: () -> Unit) {
        // Runs on the caller's thread before schedule returns, and nothing is queued.
        function()
    }
}
