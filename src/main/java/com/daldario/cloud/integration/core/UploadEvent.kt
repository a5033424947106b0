package com.daldario.cloud.integration.core

import com.daldario.cloud.core.utils.Event

/**
 * File upload event.
 */
@Deprecated("Will be removed in a future release")
class UploadEvent(val desc: String, data: Any? = null) :
    Event("upload", data) {

    /**
     * Upload progress.
     */
    var progress = 0
    /**
     * Upload results from server.
     */
    val results: UploadResult?
        get() = data as? UploadResult
}
