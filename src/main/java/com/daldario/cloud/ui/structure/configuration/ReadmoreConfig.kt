/*
 * Deprecated holder for an optional threshold that is clamped into an optional range whenever it
 * is stored.
 */
package com.daldario.cloud.ui.structure.configuration

@Deprecated("Will be removed in future release")
class ReadmoreConfig(
    threshold: Int? = null,
    thresholdRange: IntRange? = null
) {
    var thresholdRange = thresholdRange

    /**
     * A null constructor threshold stays null, but the getter then reports range.first. With range
     * 3..10, passing 15 stores 10.
     */
    var threshold: Int? = threshold?.let { value -> thresholdRange?.getInRange(value) ?: value }
        get() = when {
            field == null && thresholdRange != null -> thresholdRange?.first
            else -> field
        }
        set(value) {
            // Clamping happens at construction and through this setter. Changing thresholdRange
            // later does not re-clamp the stored value.
            field = when (val range = thresholdRange) {
                null -> value
                else -> range.getInRange(value)
            }
        }

    /**
     * Null and values below the range map to first, and values above map to last. For 3..10, null
     * and 1 give 3, and 12 gives 10.
     */
    private fun IntRange.getInRange(threshold: Int?): Int {
        return when {
            threshold == null -> first
            threshold in this -> threshold
            threshold < first -> first
            else -> last
        }
    }
}
