/*
 * Supplies four coroutine scopes, one per dispatcher, and each is created only on first access
 * through its property getter. cancelAll cancels children only in scopes that already exist, so it
 * never forces a scope into being. Each scope keeps its own job, which CoroutineScope adds, so the
 * scopes can still launch after cancelAll. fork builds a provider that shares the dispatchers but
 * has fresh scopes, so cancelling one provider leaves the other's coroutines running.
 */
package com.ixrerex.core.scope

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class DefaultScopeProvider(
    override val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    override val mainImmediateDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    override val backgroundDispatcher: CoroutineDispatcher = Dispatchers.Default,
    override val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ScopeProviderInterface {
    /**
     * The Lazy objects are kept rather than using by-lazy delegates, so that cancelAll can call
     * isInitialized without creating a scope.
     */
    private val mainScopeLazy: Lazy<CoroutineScope> = lazy { this.createMainScope(this) }
    private val mainImmediateScopeLazy: Lazy<CoroutineScope> = lazy { this.createMainImmediateScope(this) }
    private val backgroundScopeLazy: Lazy<CoroutineScope> = lazy { this.createBackgroundScope(this) }
    private val ioScopeLazy: Lazy<CoroutineScope> = lazy { this.createIoScope(this) }

    private fun createBackgroundScope(provider: DefaultScopeProvider): CoroutineScope {
        return CoroutineScope(provider.backgroundDispatcher)
    }

    private fun createIoScope(provider: DefaultScopeProvider): CoroutineScope {
        return CoroutineScope(provider.ioDispatcher)
    }

    private fun createMainImmediateScope(provider: DefaultScopeProvider): CoroutineScope {
        return CoroutineScope(provider.mainImmediateDispatcher)
    }

    private fun createMainScope(provider: DefaultScopeProvider): CoroutineScope {
        return CoroutineScope(provider.mainDispatcher)
    }

    override fun cancelAll() {
        if (mainScopeLazy.isInitialized()) {
            // cancelChildren stops the running coroutines but leaves the scope's job active.
            mainScope.coroutineContext.cancelChildren()
        }
        if (mainImmediateScopeLazy.isInitialized()) {
            mainImmediateScope.coroutineContext.cancelChildren()
        }
        if (backgroundScopeLazy.isInitialized()) {
            backgroundScope.coroutineContext.cancelChildren()
        }
        if (ioScopeLazy.isInitialized()) {
            ioScope.coroutineContext.cancelChildren()
        }
    }

    /**
     * Only the dispatchers are passed on; the new provider's scopes are created lazily and
     * separately, so its cancelAll does not reach this one.
     */
    override fun fork(): ScopeProviderInterface {
        return DefaultScopeProvider(
            mainDispatcher,
            mainImmediateDispatcher,
            backgroundDispatcher,
            ioDispatcher
        )
    }

    override val backgroundScope: CoroutineScope
        get() = backgroundScopeLazy.value

    override val ioScope: CoroutineScope
        get() = ioScopeLazy.value

    override val mainScope: CoroutineScope
        get() = mainScopeLazy.value

    override val mainImmediateScope: CoroutineScope
        get() = mainImmediateScopeLazy.value

    /**
     * The function is queued on the main dispatcher, so it runs after the current main-thread work
     * even when called from the main thread.
     */
    override fun postOnMain(func: suspend () -> Unit): Job {
        return mainScope.launch { func() }
    }

    /**
     * With the default Main.immediate dispatcher, the function starts at once when called on the
     * main thread instead of being posted.
     */
    override fun runOnMain(func: suspend () -> Unit): Job {
        return mainImmediateScope.launch { func() }
    }
}
