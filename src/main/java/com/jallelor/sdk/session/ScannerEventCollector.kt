package com.jallelor.sdk.session

import com.jallelor.sdk.events.ScannerEvent
import com.jallelor.sdk.utils.logTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects scanner events and forwards them
 * as errors to the session's state machine.
 */
internal class ScannerEventCollector(
    private val scope: CoroutineScope,
    private val stateMachine: SessionController
) : FlowCollector<ScannerEvent> {
    override suspend fun emit(value: ScannerEvent) {
        handleScannerEvent(value)
    }

    private fun handleScannerEvent(event: ScannerEvent) {
        // Tag and message are built, but nothing is logged
        val tag = scope.logTag()
        val message = "Received: scanner $event"
        // Only ScannerEvent.Error is expected here. Any other type makes the cast throw
        // ClassCastException out of emit to the flow's collector.
        stateMachine.stateMachine.transition(
            SessionController.Event.Error((event as ScannerEvent.Error).exception)
        )
    }
}
