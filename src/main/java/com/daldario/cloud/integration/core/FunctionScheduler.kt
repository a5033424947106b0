/*
 * Runs a given function; each implementation decides when, for example after a delay.
 */
package com.daldario.cloud.integration.core

@Deprecated("Will be removed in a future release")
interface FunctionScheduler {
    fun schedule(function: () -> Unit)
}
