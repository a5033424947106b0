package com.daldario.cloud.integration.messenger.translations

import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.data.DataManager
import com.daldario.cloud.core.utils.network.HttpRequest
import com.daldario.cloud.core.utils.network.OnDataResponse
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * TranslationsRemoteDataSource is a [TranslationsDataSource] implementation
 * that fetches translations from a remote server.
 *
 * @param dataManager The [DataManager] instance used to fetch data from the remote server.
 * @param baseUrl The URL format for the remote translation server (domain, version, language).
 * @param version The version of the translation API to use.
 */
@Deprecated("Will be removed in a future release")
internal class TranslationsRemoteDataSource(
    private val dataManager: DataManager = DataManager(),
    private val baseUrl: String = "https://api-cdn.%s/mobile-sdk-translations/%s/%s.json",
    private val version: String = "v6"
) : TranslationsDataSource {


    /**
     * Fetches translations for the given language and domain from the remote server.
     *
     * @param language The language code for which to retrieve translations (e.g., "en_us", "es_es").
     * @param domain The optional API domain from which to retrieve translations.
     *
     * @return The string representation of the JSON fetched.
     */
    override suspend fun fetch(language: String, domain: String?): String = suspendCoroutine { continuation ->
        val url = String.format(baseUrl, domain, version, language)
        dataManager.fetchData(HttpRequest(url = url).apply { method = "GET" }, object : OnDataResponse {
            // A suspendCoroutine continuation can be resumed only once. This callback resumes with
            // the body when one is present, and with the error when one is present.
            override fun onResponse(responseString: String?, error: NRError?) {
                responseString?.let {
                    continuation.resume(it)
                }
                // The error is rethrown at the suspended fetch call site.
                error?.let {
                    continuation.resumeWithException(error)
                }
            }
        })
    }
}
