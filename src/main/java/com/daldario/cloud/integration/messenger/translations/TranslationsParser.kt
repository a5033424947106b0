package com.daldario.cloud.integration.messenger.translations

import com.daldario.cloud.core.model.Parser
import com.google.gson.Gson

/**
 * Parses a given String object and maps it to a [TranslationsRepository.TranslationsResponse] object.
 *
 * @param gson An instance of [Gson] for JSON parsing.
 *
 * @see [Gson]
 * @see [TranslationsRepository.TranslationsResponse]
 */
@Deprecated("Will be removed in a future release")
internal class TranslationsParser(
    private val gson: Gson = Gson()
) : Parser<String, TranslationsRepository.TranslationsResponse> {

    /**
     * Malformed JSON makes Gson throw JsonSyntaxException, which is not caught here and reaches
     * the caller.
     */
    override fun parse(data: String): TranslationsRepository.TranslationsResponse {
        return gson.fromJson(
            data,
            TranslationsRepository.TranslationsResponse::class.java
        )
    }
}
