/*
 * Supplies autocomplete suggestions, serving a phrase from storage when it is cached and otherwise
 * asking source. While paused, no callback is made at all. Source results are delivered through a
 * MainScope launch, while cached and empty results are delivered synchronously on the caller's
 * thread.
 */
package com.daldario.cloud.ui.structure.providers

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

@Deprecated("Will be removed in future release")
class AutocompleteProvider(
    private var storage: Storage = SuggestionsStorage(),
    var source: AutocompleteSource? = null
) : AutocompleteSource {

    internal var paused: Boolean = false
    val scope: CoroutineScope = MainScope()

    override fun produce(phrase: String, onReady: (AutocompleteResults) -> Unit) {
        Log.d("AutocompleteProvider", "got requests for autocomplete for $phrase")
        if (!paused) {
            // An empty phrase never reaches storage or source; it gets an empty result right away.
            if (phrase.isEmpty()) {
                onReady(AutocompleteResults(phrase, mutableListOf()))
                return
            }
            storage.get(phrase)?.let {
                Log.d("AutocompleteProvider", "found [phrase: $phrase] in storage")
                onReady(AutocompleteResults(phrase, it))
            } ?: kotlin.run {
                Log.d("AutocompleteProvider", "[phrase: $phrase], not in storage, fetching from source")
                source?.produce(phrase) {
                    // Only error-free, non-empty results are cached, so failures and empty answers
                    // are fetched again next time. The callback still receives the result
                    // unchanged, including any error.
                    val results = if (it.error == null && !it.data.isNullOrEmpty()) {
                        it.data
                    } else null
                    results?.let { storage.store(phrase, it) }

                    scope.launch {
                        onReady(it)
                    }
                } ?: onReady(AutocompleteResults(phrase, mutableListOf()))
            }
        }
    }

    /**
     * After this call, lookups that miss the cache return empty results until a new source is
     * assigned.
     */
    fun clear() {
        storage.clear()
        source = null
    }
}
