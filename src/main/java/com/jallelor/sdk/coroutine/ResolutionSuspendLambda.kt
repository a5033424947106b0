/*
 * Suspend lambda that ignores its Unit and Size arguments: invoke passes through two private steps
 * to a fresh instance on the caller's continuation, whose body returns Unit at once without
 * suspending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jallelor.sdk.coroutine

import android.util.Size
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * The 3 given to SuspendLambda is the Function3 arity, counting the continuation.
 */
internal class ResolutionSuspendLambda(completion: Continuation<Any?>) : SuspendLambda(3, completion),
        Function3<Unit, Size, Continuation<Any?>, Any?> {

    override fun invoke(p1: Unit, p2: Size, p3: Continuation<Any?>): Any? =
            applySize(p1, p2, p3)

    private fun applySize(unit: Unit, size: Size, continuation: Continuation<Any?>): Any? =
            startSizing(continuation)

    private fun startSizing(continuation: Continuation<Any?>): Any? =
            startSuspended(continuation)

    private fun startSuspended(continuation: Continuation<Any?>): Any? =
            ResolutionSuspendLambda(continuation).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? = resumeUnit(result)

    private fun resumeUnit(result: Result<Any?>): Any? {
        // A failed result throws here; a successful one is ignored.
        result.getOrThrow()
        return Unit
    }
}
