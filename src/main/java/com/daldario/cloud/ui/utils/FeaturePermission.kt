package com.daldario.cloud.ui.utils

import com.daldario.cloud.ui.structure.configuration.UiConfigurations

/**
 * Class responsible for providing information about desired feature permissions.
 *
 */
@Deprecated("Will be removed in a future release")
class FeaturePermission(val key: String, permission: String = "", requestCode: Int = 0) : PermissionRequest(permission, requestCode) {

    /**
     * Read once at construction from the feature defaults for this key.
     */
    val defaultVal = UiConfigurations.FeaturesDefaults.isEnabled(key)
}
