/*
 * Declares timestamp hooks: implementers must supply time and both style setters, which default to
 * TimestampStyle.empty(), while clear and enableTimestamp do nothing unless overridden.
 */
package com.daldario.cloud.ui.views.adapters

import com.daldario.cloud.ui.structure.configuration.TimestampStyle

@Deprecated("Will be removed in a future release")
interface TimestampAdapter {
    var time: Long
    fun setTimestampStyle(timestampStyle: TimestampStyle = TimestampStyle.empty())
    fun setDefaultTimestampStyle(defaultTimestampStyle: TimestampStyle = TimestampStyle.empty())
    fun clear() {}
    fun enableTimestamp(enable: Boolean) {}
}
