package com.daldario.cloud.integration.messenger.translations

import com.daldario.cloud.core.model.Parser
import java.util.Locale

/**
 * Parses a given [Locale] object and maps it to a supported translations language code.
 */
internal class TranslationsLocaleParser : Parser<Locale, String> {
    /**
     * mapOf keeps insertion order, so keys are tried in declaration order. Because matching is by
     * substring, specific tags must precede bare languages. For example, "fr-ca" wins over "fr",
     * and "en-gb" has no own key, so it falls through to "en" and maps to "en-us".
     */
    companion object {
        // Market codes (like en, fr, pt, zh).
        // A key the locale tag starts with wins first, else the first key contained in the tag wins, so specific tags come before bare languages.

        val languageMap = mapOf(
            // Canada
            "fr-ca" to "fr-ca",

            // China
            "zh-cn" to "zh-cn",
            "zh-hans-cn" to "zh-cn",

            // Taiwan
            "zh-tw" to "zh-tw",
            "zh-hant-tw" to "zh-tw",

            // Portugal
            "pt-br" to "pt-br",
            "pt-pt" to "pt-pt",

            // United States
            "en-us" to "en-us",

            // Spain
            "es-es" to "es-es",

            // The Philippines
            "tl-ph" to "fil",
            "fil-ph" to "fil",
            "en" to "en-us",
            "ar" to "ar",
            "cs" to "cs",
            "da" to "da",
            "nl" to "nl",
            "fi" to "fi",
            "fr" to "fr",
            "de" to "de",
            "he" to "he",
            "it" to "it",
            "ja" to "ja",
            "ko" to "ko",
            "no" to "no",
            "pl" to "pl",
            "ru" to "ru",
            "es" to "es",
            "sv" to "sv",
            "th" to "th",
            "tr" to "tr",
            "et" to "et",
            "lt" to "lt",
            "lv" to "lv",
            "uk-ua" to "uk",
            "hu-hu" to "hu",
            "vi-vn" to "vi",
            "el" to "el",
            "hi" to "hi",
            "id" to "id",
            "ms" to "ms",
            "ro" to "ro"
        )
    }

    override fun parse(data: Locale): String {
        // toLanguageTag joins subtags with hyphens, which is why keys use "-" rather than "_".
        // Lowercasing makes "pt-BR" match "pt-br".
        val localeTag = data.toLanguageTag().lowercase(data)
        languageMap.keys.forEach {
            if (localeTag == it || localeTag.startsWith("$it-")) {
                return languageMap[it]!!
            }
        }
        languageMap.keys.forEach {
            if (localeTag.contains(it)) {
                return languageMap[it]!!
            }
        }

        // No key is contained in the tag, so an empty code is returned instead of throwing.
        return ""
    }
}
