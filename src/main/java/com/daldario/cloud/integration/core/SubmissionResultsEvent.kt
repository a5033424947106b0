/*
 * A "data" event that carries submitted form data, with submissionType naming the form, usually
 * one of the SubmissionType constants.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.utils.Event

/**
 * Submission results event.
 */
@Deprecated("Will be removed in a future release")
class SubmissionResultsEvent(val submissionType: String, submissionData: Any?) :
    Event("data", submissionData) {
    /**
     * Submission type.
     */
    object SubmissionType {
        /**
         * Possible submissionType values, though the parameter accepts any string.
         */
        const val PostChatFormSubmission = "postchatSubmission"
        const val UnavailabilityFormSubmission = "unavailabilitySubmission"
    }
}
