package com.daldario.cloud.integration.core

/**
 * A store of messages of type [T] that can be paused, resumed and released.
 */
interface MessageStorageController<T> {
    fun getCount(): Int
    fun pause()
    fun resume()
    fun destruct()
}
