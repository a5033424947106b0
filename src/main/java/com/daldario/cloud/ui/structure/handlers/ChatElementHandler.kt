package com.daldario.cloud.ui.structure.handlers

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.integration.core.OutgoingStatement
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.ChatElement.Companion.toElement
import com.daldario.cloud.ui.structure.elements.ContentChatElement

@Deprecated("Will be removed in future release")
interface ChatElementHandler {
    // should inject an element to storage for the UI (message from the system, or message received)
    // can override the intercept to override elements that no need to be presented to the UI
    fun injectElement(
        element: ChatElement, preInject: (() -> Unit)? = null
    ): ChatElement? {
        // preInject runs only when intercept returns false. An intercepted element yields null and
        // preInject is skipped. Nothing is stored here.
        return (if (intercept(element)) null else element)?.also {
            preInject?.invoke()
        }
    }

    fun injectElement(
        statement: ChatStatement, preInject: (() -> Unit)? = null
    ): ChatElement? {
        // toElement always produces a ContentChatElement, which is injected like any other element.
        return injectElement(statement.toElement(), preInject)
    }

    fun storeElement(element: ChatElement) {}

    // should remove an element from storage if exists
    fun updateElement(id: String, chatElement: ChatElement?=null) {}

    // to be implemented when the element type contains content for the UI
    fun updateStatus(chatElement: ContentChatElement, status: Int) {}

    // if we are to update an element with a statement (users can override this function in order to apply updates from the server statements)
    fun updateWithStatement(id: String, chatStatement: ChatStatement) {}

    fun updateStatus(statement: ChatStatement?, status: Int) {
        // Only OutgoingStatement reaches updateStatus. Null, other statements, and those toElement
        // cannot convert are ignored.
        if (statement is OutgoingStatement)
            statement.toElement()?.let {
                updateStatus(it, status)
            }
    }

    // this will be called within `injectElement`, users can override for element intercepting
    fun intercept(element: ChatElement): Boolean = false
}
