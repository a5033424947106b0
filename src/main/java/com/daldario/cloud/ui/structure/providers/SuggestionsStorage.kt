/*
 * Keeps suggestion lists keyed by the exact phrase they were produced for, in a concurrent map;
 * storing the same phrase again replaces its earlier list.
 */
package com.daldario.cloud.ui.structure.providers

import android.text.Spannable
import java.util.concurrent.ConcurrentHashMap

/**
 * Storage container for temporary storing collection of suggestions pairing them to input phrase
 */
@Deprecated("Will be removed in future release")
class SuggestionsStorage : Storage {

    private val syncAid = Object()
    private val map = ConcurrentHashMap<String, List<Spannable>>()

    override fun store(phrase: String, suggestions: List<Spannable>) {
        map[phrase] = suggestions
    }

    override fun clear() {
        synchronized(syncAid) {
            map.clear()
        }
    }

    override operator fun get(phrase: String) : List<Spannable>? {
        synchronized(syncAid) {
            return map[phrase]
        }
    }

    /**
     * Reads the map directly, so it is true only when no phrase has a stored list.
     */
    override val isEmpty: Boolean
        get() = map.isEmpty()
}
