/*
 * Shows a translated dialog saying camera permission is needed, with a Settings button that opens
 * this app's system details screen so the user can grant it. The title is formatted with the app's
 * label. The package name is read before the dialog is built and captured for the button's intent.
 */
package com.daldario.cloud.ui.services

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import com.daldario.cloud.integration.messenger.translations.TranslationsKeys
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.providers.DefaultTranslationProvider
import com.daldario.cloud.ui.structure.providers.TranslationProvider

@Deprecated("Will be removed in a future release")
class AlertDialogService(
    private val context: Context,
    private val translationProvider: TranslationProvider = DefaultTranslationProvider()
) {

    fun showCameraPermissionsDialog() {
        // A null applicationInfo gives an empty package name, which the settings intent then
        // carries as is.
        val packageName: String = context.applicationInfo?.packageName ?: ""
        val appName = getAppName(context)
        AlertDialog.Builder(context)
            .setTitle(translationProvider.translate(
                TranslationsKeys.cameraPermissionsDialogTitle,
                R.string.camera_permissions_dialog_title
            ).format(appName))
            .setMessage(translationProvider.translate(
                TranslationsKeys.cameraPermissionsDialogBody,
                R.string.camera_permissions_dialog_body
            ))
            .setIcon(R.drawable.file_selector_icon_photo)
            .setNegativeButton(translationProvider.translate(TranslationsKeys.cancel), null)
            .setPositiveButton(translationProvider.translate(TranslationsKeys.settings)) { _, _ ->
                openCameraPermissionSettings(packageName)
            }.create()
            .show()
    }

    private fun openCameraPermissionSettings(packageName: String) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package-scheme URI tells the details screen which app to show.
        intent.data = Uri.fromParts("package", packageName, null)
        context.startActivity(intent)
    }

    /**
     * Returns an empty string when there is no context. Otherwise it asks PackageManager for the
     * label, and getApplicationInfo throws NameNotFoundException for an unknown package.
     */
    private fun getAppName(context: Context?): String {
        if (context == null) {
            return ""
        }
        val packageManager: PackageManager = context.packageManager
        val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
        return packageManager.getApplicationLabel(applicationInfo).toString()
    }
}
