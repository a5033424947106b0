package com.daldario.cloud.core.utils

import kotlin.reflect.KProperty

/**
 * A lazy value that can be replaced: read as a delegate, it is created by [initializer] on first read unless it was
 * set before.
 */
class MutableLazy<T>(private val initializer: () -> T) {
    private var initialized = false
    private var value: T? = null

    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = synchronized(this) {
        if (!initialized) {
            value = initializer()
            initialized = true
        }
        value as T
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: T) = synchronized(this) {
        value = newValue
        initialized = true
    }
}
