package com.jallelor.sdk.coroutine

import com.jallelor.sdk.coroutine.Session.Step
import com.jallelor.sdk.coroutine.Session.Step.CaptureStep
import com.jallelor.sdk.coroutine.Session.Step.FinishStep
import com.jallelor.sdk.coroutine.Session.Step.RetryStep
import com.jallelor.sdk.coroutine.Session.Step.UploadStep
import com.jallelor.sdk.coroutine.Session.Step.WaitStep
import kotlinx.coroutines.CoroutineScope

/** Dispatches a [Step] to the matching handler of the [Session]. */
internal class SuspendStep(
    /** Step to run; nothing is done when it is null or of an unhandled kind. */
    private val step: Step?,

    private val session: Session
) {
    /**
     * Suspends until the chosen handler of the session returns; every call dispatches again, so
     * invoking twice runs the same step twice.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Only the first matching branch runs, so the order of the branches decides the handler.
        when (val step = step) {
            is UploadStep -> session.uploadFrame(step.frame)
            is CaptureStep -> session.captureFrame(step.frame)
            is WaitStep -> session.waitForFrame(step.sessionFrame)
            is FinishStep -> session.finish()
            is RetryStep -> session.retry(step.result)
            else -> Unit
        }
    }
}
