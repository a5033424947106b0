package com.jallelor.sdk.session

import com.jallelor.sdk.events.ClaimEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects claim results.
 *
 * It forwards each result to the session controller for handling.
 */
internal class ClaimResultCollector(
    private val stateMachine: SessionController
) : FlowCollector<ClaimEvent> {
    override suspend fun emit(value: ClaimEvent) {
        forwardResult(value)
    }

    /**
     * Suspends until handleClaimResult returns, so claim results are handled one at a time, in
     * order.
     */
    private suspend fun forwardResult(result: ClaimEvent) {
        stateMachine.handleClaimResult(result.result)
    }
}
