package com.daldario.cloud.core.model

/**
 * Converts an input of type [I] into an output of type [O], or null when it cannot.
 */
interface Parser<I, O> {
    fun parse(data: I): O?
}
