/*
 * Resume state for a StateOwner suspend function: resuming records the result, flags the label and
 * re-enters owner.advance with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jallelor.sdk.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class StateContinuation(
        private val owner: StateOwner,
        completion: Continuation<Any?>
) : ContinuationImpl(completion) {

    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Raw Result value: a failure is stored wrapped rather than thrown.
        this.result = result.value
        // The sign bit marks the continuation as being resumed.
        label = label or Int.MIN_VALUE
        return owner.advance(null, this)
    }
}
