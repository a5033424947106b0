/*
 * Builds a SessionConfig from a session JSON object, reading most fields with a default when they
 * are absent. One ParameterOverrides instance built from the context adjusts the liveness, GPA and
 * motion parameters, and that same instance is stored in the returned config. Liveness values come
 * first from parseCoreParameters, which uses "lvn_parameters" or its defaults, and then pass
 * through applyLivenessOverrides.
 */
package com.jallelor.sdk.static_

import android.content.Context

import com.jallelor.sdk.analysis.FlashSequence
import com.jallelor.sdk.analysis.GpaParameters
import com.jallelor.sdk.clux.CluxParameters
import com.jallelor.sdk.core.LivenessParameters
import com.jallelor.sdk.motion.MotionParameters
import com.jallelor.sdk.session.AssuranceType
import com.jallelor.sdk.session.SessionConfig
import com.jallelor.sdk.session.SessionType
import com.jallelor.sdk.tuning.ParameterOverrides
import com.jallelor.sdk.utils.JsonUtils
import com.jallelor.sdk.video.CodecFactors
import com.jallelor.sdk.video.VideoCodec

import org.json.JSONException
import org.json.JSONObject

public object SessionConfigParser {
    
    /**
     * Declared to throw JSONException; for example, getJSONArray throws when "flash_pattern" is
     * present but not an array.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun create(
        context: Context,
        jsonObject: JSONObject,
    ): SessionConfig {
        // Created once so that every override step and the config itself share the same instance.
        val jsTech = ParameterOverrides(context)
        val token = jsonObject.optString("token")
        // A missing "type" falls back to the string form of ENROL, so the enrol session type is
        // chosen.
        val type = SessionType.fromString(jsonObject.optString("type", SessionType.ENROL.toString()))
        val bayesianFlashSequence =
            if (!jsonObject.isNull("flash_pattern")) {
                FlashSequence(jsonObject.getJSONArray("flash_pattern"))
            } else {
                FlashSequence(jsonObject.optString("flash_code"))
            }
        val userName = JsonUtils.readName(jsonObject, "user_name")
        val organisation = jsonObject.optString("sp_name")
        val tokTechParameters =
            CluxParameters.fromJson(context, jsonObject.optJSONObject("clux_parameters"))
        val deprecationWarning = JsonUtils.readString(jsonObject, "deprecation_warning")
        val sim = jsonObject.optBoolean("sim", false)
        val rtf = jsonObject.optBoolean("rtf", false)
        val slg = jsonObject.optBoolean("slg", false)
        // fromString returns a nullable value; when it yields null, genuine presence assurance is
        // used.
        val assuranceType =
            AssuranceType.fromString(JsonUtils.readString(jsonObject, "assurance_type"))
                ?: AssuranceType.GENUINE_PRESENCE_ASSURANCE
        // Parsing runs before the overrides, so each override sees either the JSON value or the
        // default. Most decimal fields are narrowed to Float on the way through, so 0.1 passed
        // back unchanged comes out as about 0.10000000149.
        val coreParameters = applyLivenessOverrides(parseCoreParameters(jsonObject), jsTech)
        // A missing "codec" falls back to AVC's codec name.
        val codec = VideoCodec.fromString(jsonObject.optString("codec", VideoCodec.AVC.codecName))
        val factors =
            CodecFactors(codec, jsonObject.optJSONObject("factors"))
        val gpaParameters = GpaParameters.withOverrides(
            GpaParameters(jsonObject.optJSONObject("gpa_parameters")),
            jsTech,
        )
        val motionParameters = MotionParameters.withOverrides(
            MotionParameters.fromJson(jsonObject.optJSONObject("motion_parameters")),
            jsTech,
        )
        // Arguments are positional and must match the SessionConfig constructor order. Note that
        // rtf comes before sim here, the reverse of the order in which they were read.
        return SessionConfig(
            token,
            type,
            bayesianFlashSequence,
            userName,
            organisation,
            tokTechParameters,
            assuranceType,
            factors,
            gpaParameters,
            coreParameters,
            motionParameters,
            deprecationWarning,
            rtf,
            sim,
            slg,
            jsTech,
        )
    }

    // Reads "lvn_parameters", falling back to the default values when it is absent.
    private fun parseCoreParameters(jsonObject: JSONObject): LivenessParameters {
        val lvnParametersJsonObj = jsonObject.optJSONObject("lvn_parameters")
        return if (lvnParametersJsonObj != null) {
            // Each of the three weights falls back on its own. For example, [0.3] gives [0.3,
            // DEFAULT_WGV[1], DEFAULT_WGV[2]], and any elements past index 2 are ignored.
            val wgvJsonArray = lvnParametersJsonObj.optJSONArray("wgv")
            val wgvArray = if (wgvJsonArray != null) {
                doubleArrayOf(
                    wgvJsonArray.optDouble(0, LivenessParameters.DEFAULT_WGV[0]),
                    wgvJsonArray.optDouble(1, LivenessParameters.DEFAULT_WGV[1]),
                    wgvJsonArray.optDouble(2, LivenessParameters.DEFAULT_WGV[2]),
                )
            } else {
                LivenessParameters.DEFAULT_WGV
            }
            // "flags" is read from the top-level object, not from "lvn_parameters". A missing
            // object or key leaves the pause disabled.
            val enableLongerPause =
                jsonObject.optJSONObject("flags")?.optBoolean("enable_longer_pause", false) == true
            // The optX defaults here repeat the literals in the fallback branch, so an absent key
            // and an absent object give the same value. optInt truncates fractional numbers; for
            // example, "frc": 10.7 becomes 10.
            LivenessParameters(
                lvnParametersJsonObj.optDouble("lui", 0.05),
                lvnParametersJsonObj.optInt("frc", 10),
                lvnParametersJsonObj.optDouble("fdt", 0.1),
                lvnParametersJsonObj.optDouble("fsr", 1.25),
                wgvArray,
                lvnParametersJsonObj.optDouble("vps", 0.8),
                lvnParametersJsonObj.optDouble("set", 0.15),
                lvnParametersJsonObj.optDouble("lft", 0.77),
                lvnParametersJsonObj.optInt("frw", 5),
                lvnParametersJsonObj.optInt("mmx", 50),
                lvnParametersJsonObj.optDouble("fof", 0.2).toFloat(),
                lvnParametersJsonObj.optDouble("mlt", 0.6),
                lvnParametersJsonObj.optDouble("mst", 0.9),
                lvnParametersJsonObj.optDouble("crs", 0.9),
                enableLongerPause,
                lvnParametersJsonObj.optInt("dop", 1000),
            )
        } else {
            // These positional defaults must stay in step with the optX defaults above. Changing
            // one set without the other makes a missing "lvn_parameters" behave differently from
            // an empty one.
            LivenessParameters(
                0.05,
                10,
                0.1,
                1.25,
                LivenessParameters.DEFAULT_WGV,
                0.8,
                0.15,
                0.77,
                5,
                50,
                0.2f,
                0.6,
                0.9,
                0.9,
                false,
                1000,
            )
        }
    }

    // Passes every liveness parameter through jsTech and builds a new parameter set from the results.
    private fun applyLivenessOverrides(
        parameters: LivenessParameters,
        jsTech: ParameterOverrides,
    ): LivenessParameters = LivenessParameters(
        jsTech.overrideLui(parameters.lui).toDouble(),
        jsTech.overrideFrc(parameters.frc),
        jsTech.overrideFdt(parameters.fdt.toFloat()).toDouble(),
        jsTech.overrideFsr(parameters.fsr.toFloat()).toDouble(),
        jsTech.overrideWgv(parameters.wgv),
        jsTech.overrideVps(parameters.vps.toFloat()).toDouble(),
        jsTech.overrideSet(parameters.set.toFloat()).toDouble(),
        jsTech.overrideLft(parameters.lft.toFloat()).toDouble(),
        jsTech.overrideFrw(parameters.frw),
        jsTech.overrideMmx(parameters.mmx),
        jsTech.overrideFof(parameters.fof.toFloat()),
        jsTech.overrideMlt(parameters.mlt.toFloat()).toDouble(),
        jsTech.overrideMst(parameters.mst.toFloat()).toDouble(),
        jsTech.overrideCrs(parameters.crs.toFloat()).toDouble(),
        jsTech.overrideEnableLongerPause(parameters.enableLongerPause),
        jsTech.overrideDop(parameters.dop),
    )
}
