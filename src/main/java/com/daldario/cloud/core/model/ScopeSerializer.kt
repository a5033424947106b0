/*
 * Gson adapter that writes a StatementScope as an object with one "scope" string property and
 * reads it back by name.
 */
package com.daldario.cloud.core.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

@Deprecated("Will be removed in a future release")
class ScopeSerializer : JsonDeserializer<StatementScope>, JsonSerializer<StatementScope> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): StatementScope {
        // A null element or a missing property gives null; a non-object element makes asJsonObject
        // throw.
        val scopeName = json?.asJsonObject?.get("scope")?.asString
        // Unrecognized names, e.g. "Other", fall back to UnknownScope.
        return scopeName?.let { StatementScope.find(it, StatementScope.UnknownScope) } ?: StatementScope.UnknownScope
    }

    override fun serialize(
        scope: StatementScope,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement = scope.run {
        JsonObject().apply {
            // Writes the constant name, e.g. {"scope":"BoldScope"}, the same key deserialize
            // reads.
            addProperty("scope", name)
        }
    }
}
