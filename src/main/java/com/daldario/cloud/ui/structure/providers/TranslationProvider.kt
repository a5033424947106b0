package com.daldario.cloud.ui.structure.providers

import com.daldario.cloud.integration.messenger.translations.TranslationsKeys

/**
 * Interface for customization of the translation internally.
 *
 * Translations should be passed to the SDK's views otherwise the views work with the defaults values.
 * The key parameter in the interface functions is [TranslationsKeys] which defines all the translations keys.
 *
 */
@Deprecated("Will be removed in a future release")
interface TranslationProvider {
    /**
     * Overloads differ only in the kind of fallback; the default implementation ignores it and
     * returns the key name.
     */
    fun translate(key: TranslationsKeys): String
    fun translate(key: TranslationsKeys, fallback: Int): String
    fun translate(key: TranslationsKeys, fallback: String): String
}
