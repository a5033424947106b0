/*
 * Wraps suggestion spans together with the query that produced them and an optional error.
 */
package com.daldario.cloud.ui.structure.providers

import android.text.Spannable
import com.daldario.cloud.core.utils.DataStructure
import com.daldario.cloud.core.utils.NRError

@Deprecated("Will be removed in future release")
class AutocompleteResults(val query: String, results: List<Spannable>, error: NRError? = null): DataStructure<List<Spannable>>(results, error) {
}
