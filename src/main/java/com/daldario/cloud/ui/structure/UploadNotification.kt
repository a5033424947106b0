/*
 * A base notification carrying a FileUploadInfo under a name the caller supplies;
 * ProgressNotification extends it.
 */
package com.daldario.cloud.ui.structure

import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.integration.utils.FileUploadInfo

@Deprecated(message = "Will be removed in future release")
internal open class UploadNotification(
    name: String,
    val uploadInfo: FileUploadInfo
) : Notification(name)
