/*
 * Asks a fragment for runtime permissions and reports a single boolean, and checks whether
 * permissions are already granted. requestPermissions saves one pending request and then launches
 * the multiple-permissions contract. The result callback reads that request, clears it and invokes
 * its callback.
 */
package com.daldario.cloud.ui.services

import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

@Deprecated("Will be removed in a future release")
class PermissionsRequestService(
    val fragment: Fragment,
    val context: Context
) : PermissionsRequest {

    private val permissionRequest: ActivityResultLauncher<Array<String>> =
        fragment.registerForActivityResult(RequestMultiplePermissions()) {
            // Only denials of permissions in the pending request count, so an empty result map
            // gives true.
            pendingRequest?.let { request ->
                val allGranted = it.none { result ->
                    request.permissions.contains(result.key) && result.value == false
                }
                // Cleared before the callback runs, so the callback can start a new request
                // without the one-at-a-time exception.
                pendingRequest = null
                request.callback.invoke(allGranted)
            }
        }

    private var pendingRequest: PendingRequest? = null

    data class PendingRequest(val permissions: Array<String>, val callback: (Boolean) -> Unit)

    override fun requestPermissions(permissions: Array<String>, result: (Boolean) -> Unit) {
        if (pendingRequest != null) throw IllegalStateException("Only one request at a time is supported")
        else {
            pendingRequest = PendingRequest(permissions, result)
            permissionRequest.launch(permissions)
        }
    }

    override fun hasPermissions(permissions: Array<String>): Boolean {
        // An empty array counts as granted.
        return if (permissions.isNotEmpty()) {
            permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        } else true
    }
}
