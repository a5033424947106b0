/*
 * Holds the requested and applied upload image resolutions, both defaulting to the shared default,
 * and rebuilds a model from JSON.
 */
package com.ixrerex.core.models

import com.ixrerex.commons.PersistWith
import com.ixrerex.core.enums.UploadResolution
import com.ixrerex.core.model.StaticModel
import ixrerex.core.UploadResolutionDefaults
import org.json.JSONObject

@PersistWith("UploadSettingsModel")
class UploadSettingsModel(
    val requestedImageResolution: UploadResolution = UploadResolutionDefaults.defaultResolution,
    var uploadImageResolution: UploadResolution = UploadResolutionDefaults.defaultResolution
) : StaticModel {

    companion object {
        fun fromJson(jsonObject: JSONObject): UploadSettingsModel {
            val resolution = UploadResolution.fromString(jsonObject.optString("uploadImageResolution"))
            // The JSON carries only uploadImageResolution, so the requested and upload resolutions
            // both start from that one parsed value.
            return UploadSettingsModel(resolution, resolution)
        }
    }
}
