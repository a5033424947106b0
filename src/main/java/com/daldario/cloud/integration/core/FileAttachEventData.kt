package com.daldario.cloud.integration.core

import android.net.Uri

/**
 * Internal file attachment data..

 * @property uri The URI of an attachment.

 */
internal class FileAttachEventData(
    val uri: Uri,
    val onAttach: () -> Unit = {}
)
