package com.jallelor.sdk.coroutine

import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that starts the host's session controller.
 */
internal class CoroutineAction(private val host: NativeBridge) : suspend (CoroutineScope) -> Unit {

    /**
     * Usable as a coroutine body; the controller is fetched from host each run.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        host.sessionController().start()
    }
}
