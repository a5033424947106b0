/*
 * Adds live-chat behaviour on top of BaseChatUIHandler and handles engine errors as a
 * ChatListener. Incoming state events are recorded in stateStorage under "StateEvent" before being
 * passed on, so isPending can read the latest state. Chatbar data goes through the lazily chosen
 * onChatbarDataChanged callback, which is only present when the "chatbar" feature is enabled. UI
 * work is handed to chatDelegate through runMain, and it is skipped when there is no delegate.
 */
package com.daldario.cloud.ui.structure.handlers

import android.content.Context
import android.util.Log
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.integration.core.ChatListener
import com.daldario.cloud.integration.core.ErrorEvent
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.ui.components.ChatbarData
import com.daldario.cloud.ui.views.autocomplete.ChatInputData

abstract class LiveChatUIHandler : BaseChatUIHandler, ChatListener {

    val TAG = this::class.simpleName

    constructor(context: Context) : super(context)

    // Only available when the chatbar feature is enabled
    protected val onChatbarDataChanged: ((ChatbarData?) -> Unit)? by lazy {
        if (isEnabled("chatbar") == true) this::updateChatbar else null
    }

    /**
     * This is true only when the last recorded state is one of the two listed states. It is false
     * when no state has been recorded yet.
     */
    protected fun isPending(): Boolean {
        return stateStorage.matchesAny(
            "StateEvent",
            "Pending_Acceptance",
            "In_Queue"
        )
    }

    /**
     * The fallback lookup key is derived from the branding key. For example, "chat#title" is
     * looked up as "R.string.chat_title".
     */
    protected fun getBranding(brandingKey: String) =
        getBranding(brandingKey, getString("R.string." + brandingKey.replace("#", "_")))

    override fun passStateEvent(state: String, data: Any?) {
        // The state is stored before calling super, so code that runs inside super already sees
        // the new state.
        stateStorage.add("StateEvent", state)
        super.passStateEvent(state, data)
    }

    override fun passStateEvent(event: StateEvent) {
        stateStorage.add("StateEvent", event.state)
        super.passStateEvent(event)
    }

    protected fun updateChatbar(data: ChatbarData?) {
        // Null data is dropped here. Non-null data is handed to chatDelegate through runMain.
        if (data != null) {
            chatDelegate?.runMain { updateChatbar(data) }
        }
    }

    protected open fun clearChatUI() {
        chatDelegate?.runMain { clearChat() }
    }

    protected fun waiting(isWaiting: Boolean) {
        chatDelegate?.runMain(coroutineDispatcher) {
            provideWaitingSpinner(isWaiting)
        }
    }

    override fun onResume() {
        super.onResume()
        enableChatInput(true, ChatInputData())
        // Passing null as the fallback means that when no chatbar data is stored, the callback
        // gets null and updateChatbar does nothing.
        onChatbarDataChanged?.invoke(getStoredChatbarData(null))
    }

    override fun destruct() {
        Log.d("LiveChatUIHandler", ":destruct")
        super.destruct()
    }

    override fun onError(error: NRError) {
        passEvent(ErrorEvent(error))
    }

    protected open fun getStoredChatbarData(fallback: ChatbarData? = ChatbarData()) =
        stateStorage.get("ChatbarData", fallback)

    override fun isLiveChat(): Boolean {
        return true
    }
}
