package com.daldario.cloud.ui.structure.providers

import com.daldario.cloud.integration.messenger.translations.TranslationsKeys

/**
 * Default implementation of [TranslationProvider]. It returns name of the passed [TranslationsKeys].
 *
 */
@Deprecated("Will be removed in a future release")
open class DefaultTranslationProvider : TranslationProvider {

    /**
     * All three overloads ignore any fallback and return the enum constant's name unchanged.
     */
    override fun translate(key: TranslationsKeys) = key.name
    override fun translate(key: TranslationsKeys, fallback: Int) = key.name
    override fun translate(key: TranslationsKeys, fallback: String) = key.name
}
