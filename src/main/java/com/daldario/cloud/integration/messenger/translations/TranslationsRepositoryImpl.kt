/*
 * Loads translations by trying the remote source for the requested language, then once for a
 * fallback language, then a bundled file, and turns the raw result into a response with the
 * parser. fileDataSource has no default and must be supplied.
 */
package com.daldario.cloud.integration.messenger.translations

import kotlin.coroutines.cancellation.CancellationException

@Deprecated(message = "Will be removed in a future release")
class TranslationsRepositoryImpl(
    private val remoteDataSource: TranslationsDataSource = TranslationsRemoteDataSource(),
    private val fileDataSource: TranslationsDataSource,
    private val parser: TranslationsParser = TranslationsParser(),
) : TranslationsRepository {

    override suspend fun load(
        language: String,
        fallbackLanguage: String?,
        domain: String?
    ): TranslationsRepository.TranslationsResponse {
        val translations = try {
            remoteDataSource.fetch(language = language, domain = domain)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Retry with the fallback language only if it is set and differs from the requested one
            val fallback = fallbackLanguage?.takeIf { !it.isBlank() && it != language }
            when {
                fallback != null -> {
                    // The retry passes null as its fallback, so there is at most one extra remote
                    // attempt. For example, load("de-de", "en-us", d) failing twice reads the
                    // bundled file and parses it inside the nested call.
                    return load(fallback, null, domain)
                }

                else -> {
                    // The same bundled file is used whatever the language; failures here or in the
                    // parser reach the caller.
                    fileDataSource.fetch("en_us.json")
                }
            }
        }
        return parser.parse(translations)
    }
}
