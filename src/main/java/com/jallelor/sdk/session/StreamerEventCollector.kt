/*
 * Translates each streamer event into a session controller event and passes it to the controller's
 * state machine. Most subtypes map one to one, carrying over their result, progress or exception,
 * while a claim timeout becomes a network error. Subtypes with no mapping cause no transition.
 */
package com.jallelor.sdk.session

import com.jallelor.sdk.core.exception.NetworkException
import com.jallelor.sdk.events.StreamerEvent
import com.jallelor.sdk.utils.logTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects streamer events and forwards them
 * to the session's state machine for handling.
 */
internal class StreamerEventCollector(
    private val scope: CoroutineScope,
    private val stateMachine: SessionController
) : FlowCollector<StreamerEvent> {
    /**
     * Each emitted value is handled without suspending, since handleEvent is a plain function.
     */
    override suspend fun emit(value: StreamerEvent) {
        handleEvent(value)
    }

    private fun handleEvent(event: StreamerEvent) {
        // Tag and message are built, but nothing is logged
        val tag = scope.logTag()
        val message = "Received: streamer $event"
        // For example, Progress becomes Event.Progress with the same progress value, and
        // ClaimTimeout builds a NetworkException from the controller's context.
        val transitionEvent = when (event) {
            is StreamerEvent.Success -> SessionController.Event.Success(event.result)
            is StreamerEvent.Failure -> SessionController.Event.Failure(event.result)
            is StreamerEvent.Connecting -> SessionController.Event.Connecting
            is StreamerEvent.Progress -> SessionController.Event.Progress(event.progress)
            is StreamerEvent.Cancelled -> SessionController.Event.Cancelled
            is StreamerEvent.ClaimTimeout -> SessionController.Event.Error(
                NetworkException(
                    stateMachine.context,
                    "Claim timeout, socket disconnected"
                )
            )
            is StreamerEvent.Error -> SessionController.Event.Error(event.exception) // Other error
            is StreamerEvent.Connected -> SessionController.Event.Connected
            else -> null
        }
        // The else branch yields null, so unmapped events leave the state machine unchanged.
        if (transitionEvent != null) {
            stateMachine.stateMachine.transition(transitionEvent)
        }
    }
}
