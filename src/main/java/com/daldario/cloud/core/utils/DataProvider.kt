package com.daldario.cloud.core.utils

/**
 * Provides the data for an id, or the fallback.
 */
interface DataProvider<I, O> {
    fun provide(id: I, fallback: O): O
}

/**
 * Provides the data for an input through a callback.
 */
interface AsyncDataProvider<I, O> {
    fun provide(input: I, callback: (O) -> Unit)
}
