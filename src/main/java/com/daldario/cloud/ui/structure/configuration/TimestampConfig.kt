/*
 * Deprecated timestamp settings: an optional enabled flag plus a TimestampStyle. applyOther copies
 * each non-null value from another TimestampConfig into this config's existing style object rather
 * than replacing that object, and it ignores any other argument.
 */
package com.daldario.cloud.ui.structure.configuration

import com.daldario.cloud.integration.core.configuration.Applyable
import com.daldario.cloud.integration.core.configuration.Enableable

@Deprecated("Will be removed in future release")
class TimestampConfig(
    override var enabled: Boolean? = null,
    var style: TimestampStyle = TimestampStyle.empty()
) : Applyable, Enableable {
    override fun applyOther(other: Any?) {
        (other as? TimestampConfig)?.run {
            enabled?.let { this@TimestampConfig.enabled = it }
            style.timePattern?.let { this@TimestampConfig.style.timePattern = it }
            style.color?.let { this@TimestampConfig.style.color = it }
            style.font?.let { this@TimestampConfig.style.font = it }
            style.size?.let { this@TimestampConfig.style.size = it }
        }
    }
}
