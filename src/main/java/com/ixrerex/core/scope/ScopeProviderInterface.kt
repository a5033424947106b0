/*
 * Declares four dispatchers with matching scopes, cancellation and forking of a whole provider,
 * and default helpers that launch work on main.
 */
package com.ixrerex.core.scope

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

interface ScopeProviderInterface {
    val mainDispatcher: CoroutineDispatcher
    val mainImmediateDispatcher: CoroutineDispatcher
    val backgroundDispatcher: CoroutineDispatcher
    val ioDispatcher: CoroutineDispatcher

    val mainScope: CoroutineScope
    val mainImmediateScope: CoroutineScope
    val backgroundScope: CoroutineScope
    val ioScope: CoroutineScope

    fun cancelAll()

    fun fork(): ScopeProviderInterface

    /**
     * Each call returns its own Job, so the caller can cancel just that launch without touching
     * mainScope.
     */
    fun postOnMain(func: suspend () -> Unit): Job {
        return mainScope.launch { func() }
    }

    /**
     * Like postOnMain, but launches through mainImmediateScope.
     */
    fun runOnMain(func: suspend () -> Unit): Job {
        return mainImmediateScope.launch { func() }
    }
}
