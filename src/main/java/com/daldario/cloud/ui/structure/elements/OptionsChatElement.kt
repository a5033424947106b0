/*
 * An incoming bot element whose article id, statement text and options are all stored on the chat
 * statement when that statement is a StatementResponse. The type defaults to 2 and the scope is
 * NanoBotScope. Every accessor uses a safe cast, so with any other statement type reads return
 * empty or null values and writes are dropped silently.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.integration.bot.models.QuickOption
import com.daldario.cloud.integration.bot.models.ResponseOptionsHandler
import com.daldario.cloud.integration.bot.models.StatementResponse

@Deprecated("Will be removed in future release")
open class OptionsChatElement : IncomingChatElement, IncomingElementModel {
    constructor() : this(2)

    constructor(type: Int = 2) : super(type = type,
                                       scope = StatementScope.NanoBotScope)

    protected val statementResponse: StatementResponse?
        get() = chatStatement as? StatementResponse

    var articleId : String
        get() = (chatStatement as? StatementResponse)?.articleId ?: ""
        set(value) { (chatStatement as? StatementResponse)?.articleId = value }

    /**
     * With no StatementResponse, each read returns a new default handler. Any change made through
     * it, such as the one in clearQuickOptions, is therefore lost.
     */
    private var optionsHandler : ResponseOptionsHandler
        get() = statementResponse?.optionsHandler ?: ResponseOptionsHandler()
        set(value) { statementResponse?.optionsHandler = value }

    var statement : String?
        get() = statementResponse?.statement
        set(value) { statementResponse?.statement = value }

    override val elemType: Int
        get() = elementType()

    /*
     * IncomingElementModel impl
     */
    override val elemPersistentOptions: MutableList<QuickOption>
        get() = getPersistentOptions()

    override val elemArticleId: String
        get() = articleId

    // Delegates to the statement's options handler
    fun getPersistentOptions() = optionsHandler.persistentOptions
    fun getQuickOptions() = optionsHandler.quickOptions
    fun hasPersistentOptions() = optionsHandler.hasPersistentOptions()
    fun hasInlineOptions() = optionsHandler.hasInlineOptions()
    /**
     * Passing null to withQuickOptions clears the quick options on the handler.
     */
    fun clearQuickOptions() {
        optionsHandler.withQuickOptions(null)
    }
}
