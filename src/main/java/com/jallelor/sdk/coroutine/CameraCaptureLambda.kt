/*
 * Suspend lambda taking a camera state and a capture event and ignoring both: each invoke builds a
 * fresh instance on the caller's continuation and runs its body at once, returning Unit without
 * suspending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jallelor.sdk.coroutine

import com.jallelor.sdk.cameray.CameraState
import com.jallelor.sdk.capture.CaptureEvent
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Arity 3 matches Function3, whose third parameter is the continuation.
 */
internal class CameraCaptureLambda(completion: Continuation<Any?>) : SuspendLambda(3, completion),
    Function3<CameraState, CaptureEvent, Continuation<Any?>, Any?> {

    override fun invoke(p1: CameraState, p2: CaptureEvent, p3: Continuation<Any?>): Any? =
            runCapture(p1, p2, p3)

    private fun runCapture(cameraState: CameraState, captureEvent: CaptureEvent, continuation: Continuation<Any?>): Any? =
            startCapture(continuation)

    private fun startCapture(continuation: Continuation<Any?>): Any? =
            CameraCaptureLambda(continuation).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? = resumeSuspended(result)

    private fun resumeSuspended(result: Result<Any?>): Any? {
        // Rethrows the exception of a failed result; a successful value is discarded.
        result.getOrThrow()
        return Unit
    }
}
