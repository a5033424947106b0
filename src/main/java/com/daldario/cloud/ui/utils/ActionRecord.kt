package com.daldario.cloud.ui.utils

/**
 * Model class holding information about action performed on data and its value for action is recorded.
 * 
 */
@Deprecated("Will be removed in a future release")
open class ActionRecord<Val>(private val record: Pair<String, Val?>) {
    /**
     * Component functions allow destructuring, e.g. val (action, value) = record.
     */
    operator fun component1() = action
    operator fun component2() = value

    val action get() = record.first
    /**
     * Null when the record carries no value.
     */
    val value get() = record.second

    override fun toString(): String {
        return "Recorded action: $action, value: $value\n"
    }
}
