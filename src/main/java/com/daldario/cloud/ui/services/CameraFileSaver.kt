/*
 * Declares a holder for one camera output file: it creates the file from a naming and location
 * config, exposes its file and URI, and deletes it.
 */
package com.daldario.cloud.ui.services

import android.net.Uri
import java.io.File

@Deprecated("Will be removed in a future release")
interface CameraFileSaver {

    data class CameraFileConfig(
        val timestampFormat: String,
        val nameFormat: String,
        val fileExtension: String,
        val mimeType: String,
        val outputDir: String
    )

    val capturedUri: Uri?
    val capturedFile: File?

    fun createCapturedFile(config: CameraFileConfig): Uri?
    fun deleteCapturedFile()
}
