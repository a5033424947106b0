/*
 * Pairs an uploaded file's info with an optional error as a DataStructure, and UploadEvent.results
 * returns it when the event's data is one.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.utils.DataStructure
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.integration.utils.FileUploadInfo

/**
 * File upload results.
 */
@Deprecated("Will be removed in a future release")
open class UploadResult @JvmOverloads constructor(
    /**
     * Uploaded file info.
     */
    uploadInfo: FileUploadInfo,
    /**
     * Error if available.
     */
    error: NRError? = null
) :
    DataStructure<FileUploadInfo>(uploadInfo, error) {
        /**
         * The error prints as null when none was given.
         */
        override fun toString(): String = "uploadInfo:${this.data}, error:$error"
}
