/*
 * A ChatHandler that also receives a ChatDelegate and a ChatElementListener through setters.
 */
package com.daldario.cloud.ui.structure.handlers

import com.daldario.cloud.ui.structure.history.ChatElementListener

@Deprecated("Will be removed in future release")
interface ChatUIHandler : ChatHandler {
    fun setChatDelegate(delegate: ChatDelegate)
    fun setChatElementListener(listener: ChatElementListener)
}
