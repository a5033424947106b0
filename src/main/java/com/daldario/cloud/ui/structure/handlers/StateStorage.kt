/*
 * Keeps a plain in-memory map from string keys to arbitrary values for handler state. It has no
 * synchronisation.
 */
package com.daldario.cloud.ui.structure.handlers

@Deprecated("Will be removed in future release")
class StateStorage {

    private val storage = mutableMapOf<String, Any>()

    /**
     * The cast is unchecked, so a wrong T fails later, at the use site. A missing key with a
     * non-null default stores that default and returns it. A missing key with a null default
     * returns null and stores nothing.
     */
    fun <T> get(key: String, default: T? = null): T? {
        return storage[key]?.let {
            @Suppress("UNCHECKED_CAST")
            it as T
        } ?: run {
            if (default != null) {
                storage[key] = default
                default
            } else null
        }
    }

    fun remove(key: String) {
        storage.remove(key)
    }

    fun add(key: String, value: Any) {
        storage[key] = value
    }

    fun clear() {
        storage.clear()
    }

    /**
     * This returns false when the key is absent. Values are compared with equals against each
     * candidate.
     */
    fun matchesAny(key: String, vararg others: Any): Boolean {
        return storage[key]?.let {
            others.contains(it)
        } ?: false
    }
}
