/*
 * Holds one frame's challenge result (the classifier, the sampled color and focus deviation with
 * their times, the capture settings, the frame metadata and a mutable state) and turns it into a
 * flat JSONObject for reporting.
 */
package com.ixrerex.core.processor.challenge

import android.graphics.Color
import com.ixrerex.commons.camera.CaptureSettings
import com.ixrerex.commons.camera.Frame
import org.json.JSONArray
import org.json.JSONObject

data class CameraChallengeFrame(
    val classifier: String,
    val color: Int,
    val colorTime: Long,
    val deviation: Double,
    val deviationTime: Long,
    var settings: CaptureSettings,
    val metadata: Frame.Metadata,
    var state: CameraChallengeState
) {
    fun toJsonObject(): JSONObject = JSONObject().apply {
        put("classifier", classifier)
        put("state", state.name)
        put("timestamp", metadata.timestamp)
        // Color.red, green and blue split the packed ARGB int into separate 0–255 channel values.
        put("red", Color.red(color))
        put("green", Color.green(color))
        put("blue", Color.blue(color))
        // Scales the deviation by 255³ = 16581375, so a deviation of 16581375.0 is written as 1.0.
        put("focus", deviation / (255 * 255 * 255))
        put("fNumber", metadata.aperture)
        put("exposure", metadata.shutterSpeed)
        put("iso", metadata.iso)
        put("lensPosition", metadata.lensPosition)
        // A null colorSpaceTransform still writes the key, as an empty array.
        put(
            "colorMatrix",
            metadata.colorSpaceTransform?.let {
                JSONArray(it)
            } ?: JSONArray()
        )
    }
}
