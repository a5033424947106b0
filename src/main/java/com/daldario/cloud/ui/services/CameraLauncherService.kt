/*
 * Starts the system camera for a photo or a video on behalf of a fragment and reports the captured
 * media as an attach-file event. captureImage and captureVideo each pass one non-empty type list
 * into a permission check. Once camera permission is held, openCamera chooses the image or video
 * path. That path asks cameraFileSaver for an output URI and launches the capture intent. The
 * result callback registered in init reads the same saver, so the saver's state links each launch
 * to its result and only one capture is tracked at a time.
 */
package com.daldario.cloud.ui.services

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.integration.core.PermissionsDialogEvent

@Deprecated("Will be removed in a future release")
internal class CameraLauncherService(
    fragment: Fragment,
    eventListenerProvider: () -> EventListener?,
    private val permissionsRequest: PermissionsRequest
) : AbstractAttachService(fragment, eventListenerProvider), CameraLauncher {

    private data class PendingRequest(
        val imageTypes: Array<String>,
        val videoTypes: Array<String>
    )

    /**
     * Holds the requested types while the asynchronous permission request is pending, and is
     * cleared once the camera has been opened.
     */
    private var pendingRequest: PendingRequest? = null

    private var cameraLauncher: ActivityResultLauncher<Intent>

    /**
     * Shared by the launch methods and the result callback; each createCapturedFile call replaces
     * the file and URI the saver tracked before.
     */
    internal var cameraFileSaver: CameraFileSaver

    /**
     * Registration happens here because AndroidX requires registerForActivityResult to be called
     * before the fragment is created; the launch methods later only call launch on this launcher.
     */
    init {
        cameraFileSaver = DefaultCameraFileSaver(fragment.requireContext())
        cameraLauncher =
            fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
                if (result.resultCode == Activity.RESULT_OK) {
                    // When a file was handed to the camera, its URI is attached along with a
                    // callback that deletes it. Otherwise a URI in the returned intent is used,
                    // which covers the case where file creation failed and EXTRA_OUTPUT was null.
                    val capturedUri = cameraFileSaver.capturedUri
                    if (capturedUri != null) {
                        fireAttachFileEvent(capturedUri) {
                            cameraFileSaver.deleteCapturedFile()
                        }
                    } else if (result.data?.data != null) {
                        fireAttachFileEvent(result.data?.data!!)
                    }
                } else if (cameraFileSaver.capturedUri != null) {
                    cameraFileSaver.deleteCapturedFile()
                }
            }
    }

    private fun checkPermissionsAndOpenCamera(imageTypes: Array<String>, videoTypes: Array<String>) {
        if (!permissionsRequest.hasPermissions(PERMISSIONS_REQUIRED)) {
            pendingRequest = PendingRequest(imageTypes, videoTypes)
            // The callback reads the types back from pendingRequest; if that is null, both arrays
            // are empty and openCamera only logs "No media types provided". On denial it emits a
            // cameraPermissionDialog event listing the permissions instead of opening the camera.
            permissionsRequest.requestPermissions(PERMISSIONS_REQUIRED) { result ->
                val imageTypes = pendingRequest?.imageTypes ?: arrayOf()
                val videoTypes = pendingRequest?.videoTypes ?: arrayOf()
                if (result) {
                    openCamera(imageTypes, videoTypes)
                    pendingRequest = null
                } else {
                    eventListenerProvider()?.handleEvent("cameraPermissionDialog", PermissionsDialogEvent(PERMISSIONS_REQUIRED))
                }
            }
        } else {
            openCamera(imageTypes, videoTypes)
        }
    }

    override fun captureImage(imageTypes: Array<String>) {
        checkPermissionsAndOpenCamera(imageTypes, arrayOf())
    }

    override fun captureVideo(videoTypes: Array<String>) {
        checkPermissionsAndOpenCamera(arrayOf(), videoTypes)
    }

    private fun openCamera(imageTypes: Array<String>, videoTypes: Array<String>) {
        try {
            val isImageTypesEmpty = imageTypes.isEmpty()
            val isVideoTypesEmpty = videoTypes.isEmpty()

            // Exactly one list must be non-empty. captureImage(arrayOf("image/jpeg")) gives a
            // non-empty image list and an empty video list, so the first branch runs. The throws
            // and any launch failure all end in the catch below, which only logs, so callers see
            // no error.
            when {
                !isImageTypesEmpty && isVideoTypesEmpty -> launchImageCapture(imageTypes)
                isImageTypesEmpty && !isVideoTypesEmpty -> launchVideoCapture(videoTypes)
                !isImageTypesEmpty && !isVideoTypesEmpty -> throw IllegalArgumentException("Cannot open camera for both image and video simultaneously")
                else -> throw IllegalArgumentException("No media types provided")
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Error opening camera", e)
        }
    }

    /**
     * The output file is created before launching so the camera writes into it; a null URI from
     * the saver is still put as EXTRA_OUTPUT.
     */
    private fun launchVideoCapture(videoTypes: Array<String>) {
        Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
            putExtra(
                MediaStore.EXTRA_OUTPUT,
                cameraFileSaver.createCapturedFile(DefaultCameraFileSaver.CAMERA_VIDEO_CONFIG)
            )
        }.also {
            cameraLauncher.launch(it)
        }
    }

    private fun launchImageCapture(types: Array<String>) {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(
                MediaStore.EXTRA_OUTPUT,
                cameraFileSaver.createCapturedFile(DefaultCameraFileSaver.CAMERA_IMAGE_CONFIG)
            )
        }.also {
            cameraLauncher.launch(it)
        }
    }

    companion object {
        private const val LOG_TAG = "CameraLauncherService"
        private val PERMISSIONS_REQUIRED = arrayOf(Manifest.permission.CAMERA)
        private const val API_REQUIRED = Build.VERSION_CODES.Q
    }
}
