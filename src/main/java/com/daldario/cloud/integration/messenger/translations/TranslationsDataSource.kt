package com.daldario.cloud.integration.messenger.translations

/**
 * A remote or local data source for retrieving translations.
 */
@Deprecated("Will be removed in a future release")
internal interface TranslationsDataSource {

    /**
     * Fetches translations for a given language and domain.
     *
     * @param language The language code for which to retrieve translations (e.g., "en_us", "es_es").
     * @param domain The optional API domain from which to retrieve translations.
     *
     * @return The string representation of the JSON fetched.
     */
    suspend fun fetch(language: String, domain: String? = null): String
}
