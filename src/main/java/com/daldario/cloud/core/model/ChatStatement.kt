/*
 * Base chat message model holding text, a timestamp and a scope; Gson reads the text from any of
 * four JSON keys and routes the scope through ScopeSerializer, while an id is assigned at
 * construction.
 */
package com.daldario.cloud.core.model

import com.daldario.cloud.core.utils.SystemUtil
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

open class ChatStatement @Deprecated("Will be removed in a future release") constructor(
    @SerializedName(value = "title", alternate = ["text", "answersCaption", "content"])
    open var text: String = "",
    var timestamp: Long = SystemUtil.generateTimestamp(),
    @Deprecated("Will be removed in a future release")
    @JsonAdapter(ScopeSerializer::class)
    var scope: StatementScope = StatementScope.UnknownScope
) {
    /**
     * Set from SystemUtil.generateUniqueId() when the object is built, never from constructor
     * arguments.
     */
    var sId: String = SystemUtil.generateUniqueId()

    /**
     * Lets callers omit the deprecated scope, which then becomes UnknownScope.
     */
    constructor(
        text: String = "",
        timestamp: Long = SystemUtil.generateTimestamp()
    ) : this(text, timestamp, StatementScope.UnknownScope)

    companion object {
        fun getEmpty() = ChatStatement("", SystemUtil.generateTimestamp())
    }
}
