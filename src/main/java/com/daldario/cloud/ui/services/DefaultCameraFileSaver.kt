/*
 * Creates an empty file for the camera to write into and exposes it through a FileProvider content
 * URI. createCapturedFile sets capturedFile and capturedUri together, and deleteCapturedFile
 * removes the file and clears both. After either call the two are therefore both set or both null.
 * A failed creation leaves both null and returns null.
 */
package com.daldario.cloud.ui.services

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import com.daldario.cloud.ui.structure.providers.CustomFileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Objects

@Deprecated("Will be removed in a future release")
internal class DefaultCameraFileSaver(var context: Context) : CameraFileSaver {

    companion object {
        private const val LOG_TAG = "CapturedFileSaver"

        /**
         * The timestamp is substituted into nameFormat. %S upper-cases it, which leaves the digits
         * and underscore unchanged, so the prefix is IMG_ followed by the date and time.
         */
        val CAMERA_IMAGE_CONFIG = CameraFileSaver.CameraFileConfig(
            timestampFormat = "yyyyMMdd_HHmmss",
            nameFormat = "IMG_%S",
            fileExtension = ".jpg",
            mimeType = "image/jpeg",
            outputDir = Environment.DIRECTORY_PICTURES
        )

        val CAMERA_VIDEO_CONFIG = CameraFileSaver.CameraFileConfig(
            timestampFormat = "yyyyMMdd_HHmmss",
            nameFormat = "VID_%S",
            fileExtension = ".mp4",
            mimeType = "video/mp4",
            outputDir = Environment.DIRECTORY_MOVIES
        )
    }

    override var capturedFile: File? = null
        private set
    override var capturedUri: Uri? = null
        private set

    override fun createCapturedFile(config: CameraFileSaver.CameraFileConfig): Uri? {
        // The timestamp has one-second resolution, but createTempFile inserts extra characters
        // between prefix and suffix, so two captures in the same second still get distinct files.
        val timestamp = SimpleDateFormat(config.timestampFormat).format(Date())
        val fileName = String.format(config.nameFormat, timestamp)
        val fullFileName = fileName + config.fileExtension
        // getExternalFilesDir can return null when storage is unavailable; createTempFile then
        // falls back to the default temporary directory.
        val storageDir = context.getExternalFilesDir(config.outputDir)

        try {
            this.capturedFile = File.createTempFile(
                fileName,
                config.fileExtension,
                storageDir
            )
            this.capturedFile?.apply {
                val authority = CustomFileProvider.getAuthority(context)
                capturedUri = FileProvider.getUriForFile(
                    Objects.requireNonNull(context.applicationContext),
                    authority,
                    this
                )
            }
        } catch (e: Exception) {
            Log.e(
                LOG_TAG,
                "Error creating captured file $fullFileName in directory: $storageDir",
                e
            )
            // Removes any file already created and resets both fields, so the method returns null.
            deleteCapturedFile()
        }
        return this.capturedUri
    }

    /**
     * The finally block clears both fields even if deletion throws, so calling this when nothing
     * was created just leaves both null.
     */
    override fun deleteCapturedFile() {
        try {
            capturedFile?.delete()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error deleting captured file $capturedFile", e)
        } finally {
            capturedFile = null
            capturedUri = null
        }
    }
}
