/*
 * Declares a sensor source that is started with a Context, stopped, reset, and queried for its
 * type, first timestamp, latest readings and result.
 */
package com.ixrerex.core.sensors

import android.content.Context
import android.hardware.SensorEvent
import com.ixrerex.core.Injected
import ixrerex.core.SensorResult

@Injected
interface SensorInterface {
    fun resetAllData()
    fun setEventCallback(callback: (event: SensorEvent) -> Unit)
    fun getInitialTimestamp(): Long
    fun getLatestData(): FloatArray
    fun getResult(): SensorResult
    fun getType(): SensorType
    fun start(context: Context)
    fun stop()
}
