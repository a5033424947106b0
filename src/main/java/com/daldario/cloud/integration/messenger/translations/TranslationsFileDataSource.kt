package com.daldario.cloud.integration.messenger.translations

import android.content.Context
import android.content.res.AssetManager

/**
 * A local data source for retrieving translations from the assets directory.
 *
 * @param context The context from which to read translation assets.
 *
 * @constructor Creates a new TranslationsFileDataSource instance.
 */
@Deprecated("Will be removed in a future release")
internal class TranslationsFileDataSource(val context: Context) : TranslationsDataSource {

    /**
     * Fetches translations from the default file in the assets directory.
     *
     * @param language The requested language code (unused for local files).
     * @param domain The optional API domain (unused for local files).
     *
     * @return The string representation of the JSON fetched.
     */
    override suspend fun fetch(language: String, domain: String?): String {
        // The same en_us.json asset is always read, whatever language or domain is passed. If that
        // asset is absent, AssetManager.open throws.
        return context.assets.readAssetsFile(defaultFileName)
    }

    /**
     * The whole file is read into memory, and use closes the reader even if reading fails.
     */
    private fun AssetManager.readAssetsFile(fileName: String): String =
        open(fileName).bufferedReader().use { it.readText() }
    
    companion object {
        const val defaultFileName = "en_us.json"
    }
}
