package com.daldario.cloud.ui.structure.providers

import android.content.Context
import androidx.core.content.FileProvider

/**
 * FileProvider with authorities resolved by contributing application package name
 */
@Deprecated("Will be removed in future release")
class CustomFileProvider : FileProvider() {
    companion object {
        /**
         * Prefixed with the host package name so each installed app gets its own distinct
         * authority.
         */
        fun getAuthority(context: Context) : String {
            return context.packageName + ".daldario.CustomFileProvider"
        }
    }
}
