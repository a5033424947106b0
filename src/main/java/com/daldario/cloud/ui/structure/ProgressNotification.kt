/*
 * An "upload_progress" notification that pairs upload info with an integer progress value.
 */
package com.daldario.cloud.ui.structure

import com.daldario.cloud.integration.utils.FileUploadInfo

@Deprecated(message = "Will be removed in future release")
internal class ProgressNotification(
    uploadInfo: FileUploadInfo,
    val progress: Int
) : UploadNotification("upload_progress", uploadInfo)
