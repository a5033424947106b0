package com.daldario.cloud.ui.utils

import kotlin.ranges.IntRange

/**
 * Class for storing information about range data operations (added or removed range)
 */
@Deprecated("Will be removed in a future release")
class RangeAction(record: Pair<String, IntRange?>) : ActionRecord<IntRange>(record) {
    /**
     * A single value becomes a one-element range, e.g. 5 gives 5..5.
     */
    constructor(command: String, value: Int): this(command to IntRange(value, value))
}
