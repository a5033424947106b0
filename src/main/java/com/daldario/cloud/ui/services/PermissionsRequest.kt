package com.daldario.cloud.ui.services

@Deprecated("Will be removed in a future release")
interface PermissionsRequest {
    /**
     * Handles permission request by requesting permissions and invoking the result callback.
     *
     * @param permissions The permissions to request.
     * @param result The callback to invoke when the permission result is received, with true if none
     * of the requested permissions was denied, else false.
     */
    fun requestPermissions(permissions: Array<String>, result: (Boolean) -> Unit)

    /**
     * Checks the current grant state without prompting the user or invoking any callback.
     */
    fun hasPermissions(permissions: Array<String>): Boolean
}
