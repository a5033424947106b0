/*
 * Reports camera liveness events to a DaClient2 and collects per-frame statistics into a shared
 * CameraDataResult. init stores the scope provider that start needs to launch its background job.
 * start and stop each send a start or end event and report the current sequence number, all while
 * holding clientLock. saveEvent is the inbound path: it records the sequence number and parses
 * statistics from each client event while holding resultLock. destroy drops the scope provider and
 * client, so later start or stop calls send no events and launch no job.
 */
package com.ixrerex.liveness

import android.content.Context
import android.os.SystemClock
import com.ixrerex.commons.camera.Frame
import com.ixrerex.core.camera.CameraDataInterface
import com.ixrerex.core.camera.CameraDataResult
import com.ixrerex.core.camera.CameraDataSettingsModel
import com.ixrerex.core.camera.CameraStatistics
import com.ixrerex.core.scope.ScopeProviderInterface
import com.ixrerex.core.util.forEach
import ixrerex.liveness.LivenessEvents
import ixrerex.liveness.LivenessKeys
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

internal abstract class CameraData : CameraDataInterface {

    /**
     * Holds the background job from the most recent start, so that a new start or a stop can
     * cancel it before it runs.
     */
    private var frameJob: Job? = null
    var scopeProvider: ScopeProviderInterface? = null

    /**
     * Written by saveEvent and read by reportRequestStatus, so each status report carries the last
     * sequence number the client sent, or 0 before any event arrives.
     */
    private var sequenceNumber = 0

    val clientLock = Any()
    private val resultLock = Any()

    var daClient: DaClient2? = null

    /**
     * Uptime in milliseconds, which excludes deep sleep, stamps every event sent; subclasses may
     * override it.
     */
    open fun getTimestamp(): Long {
        return SystemClock.uptimeMillis()
    }

    override val result = CameraDataResult()
        get() {
            synchronized(resultLock) {
                return field
            }
        }

    override fun init(
        context: Context,
        cameraDataSettingsModel: CameraDataSettingsModel,
        scopeProvider: ScopeProviderInterface
    ) {
        this.scopeProvider = scopeProvider
    }

    override fun destroy() {
        scopeProvider = null
        daClient = null
    }

    override fun start() {
        synchronized(clientLock) {
            val daClient = daClient
            if (daClient != null) {
                LivenessEvents.sendEvent(daClient, "camera_liveness_start", emptyArray(), getTimestamp())
            }
            frameJob?.let {
                if (it.isActive) {
                    it.cancel()
                }
            }
            reportRequestStatus()

            // The job runs on another thread and takes clientLock itself. It is null when no scope
            // provider is set, before init or after destroy.
            frameJob = scopeProvider?.backgroundScope?.launch {
                reportRequestStatus()
            }
        }
    }

    override fun stop() {
        synchronized(clientLock) {
            frameJob?.let {
                if (it.isActive) {
                    it.cancel()
                }
            }
            reportRequestStatus()

            val daClient = daClient
            if (daClient != null) {
                LivenessEvents.sendEvent(daClient, "camera_liveness_end", emptyArray(), getTimestamp())
            }
        }
    }

    /**
     * Sends the current request sequence number to the client, if one is set.
     */
    private fun reportRequestStatus() {
        // JVM monitors are reentrant, so start and stop may call this while they already hold
        // clientLock.
        synchronized(clientLock) {
            daClient?.let {
                LivenessEvents.sendEvent(it, "camera_liveness_req_status", arrayOf("start_sn" to sequenceNumber.toString()), getTimestamp())
            }
        }
    }

    override fun sendFrame(frame: Frame) {
        // No-op by default
    }

    /**
     * Example: the sequence number "7" with a missing success flag sets sequenceNumber to 7 and
     * adds one statistics entry with success false. A successful event whose statistics array
     * holds two objects adds two entries. A non-numeric sequence number or malformed JSON throws.
     */
    fun saveEvent(event: DaClient2.Event) {
        synchronized(resultLock) {
            val daResult = event[LivenessKeys.LivenessDataKey] as? String ?: ""
            // String?.toBoolean() is true only for "true", ignoring case, so a missing or null
            // flag counts as failure.
            val daSuccess = (event[LivenessKeys.LivenessSuccessfulKey] as? String).toBoolean()
            val sn = event[LivenessKeys.LivenessSequenceNumberKey] as? String
            sequenceNumber = sn?.toInt() ?: 0
            if (daResult.isNotEmpty() && daSuccess) {
                val stats = JSONObject(daResult).getJSONArray(LivenessKeys.LivenessStatisticsKey)
                stats.forEach<JSONObject> {
                    addJsonStatistics(event, daSuccess, it)
                }
            } else {
                this.result.addStatistics(CameraStatistics(sequenceNumber, event.timestamp, null, daSuccess))
            }
        }
    }

    /**
     * Runs under resultLock, taken by saveEvent. optInt and optLong yield 0 for missing keys, so
     * an incomplete entry is still recorded.
     */
    private fun addJsonStatistics(event: DaClient2.Event, success: Boolean, json: JSONObject) {
        val statistics = CameraStatistics(
            json.optInt(LivenessKeys.LivenessIndexKey),
            event.timestamp,
            null,
            success,
            json.optInt(LivenessKeys.LivenessEncoderDurationKey),
            json.optLong(LivenessKeys.LivenessFrameNumKey),
            json.optLong(LivenessKeys.LivenessTotalBytesKey)
        )
        result.addStatistics(statistics)
    }
}
