/*
 * Connects a chat input view provider to the host component: user actions reported by the view go
 * out as "user_action" events to the optional event listener, and all ChatComponent calls are
 * passed through to the provider. On construction, this object registers itself on the provider as
 * both the input listener and the autocomplete listener. It also builds a main-thread handler that
 * is used to hide the snack view. An autocomplete selection is handled as an input-source change
 * followed by a normal send.
 */
package com.daldario.cloud.ui.views.autocomplete

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.util.Log
import android.view.View
import android.widget.TextView

import com.daldario.cloud.core.utils.DispatchContinuation
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.Notifiable
import com.daldario.cloud.core.utils.softRef
import com.daldario.cloud.integration.bot.models.InputMethod
import com.daldario.cloud.integration.core.UserEvent
import com.daldario.cloud.ui.components.ChatComponent
import com.daldario.cloud.ui.structure.CmpEvent
import com.daldario.cloud.ui.structure.UserInputEvent

import java.lang.ref.SoftReference

internal class ChatInputComponent(
    viewProvider: ChatInputViewProvider,
    var eventListener: EventListener? = null
) : ChatComponent<ChatInputData>,
    InputViewListener, AutocompleteListener {

    private val delegateProvider: ChatInputViewProvider = viewProvider
    /**
     * Lock held while changing the snack view's visibility.
     */
    private val snackSync = Object()
    private val handler: Handler
    private val dismissRunnable: Runnable
    private val refViewProvider: SoftReference<ChatInputViewProvider>
    private val viewProvider: ChatInputViewProvider?

    var snackView: TextView? = null

    /**
     * If no main looper exists yet, one is prepared first, so the handler always posts to the main
     * thread.
     */
    init {
        var mainLooper: Looper? = Looper.getMainLooper()
        if (mainLooper == null) {
            Looper.prepareMainLooper()
            mainLooper = Looper.getMainLooper()
        }
        this.handler = Handler(mainLooper!!)

        refViewProvider = viewProvider.softRef()
        // The provider is read back from the soft reference once, here, and kept in a field, so
        // later calls through viewProvider use that value.
        this.viewProvider = refViewProvider.get()
        viewProvider.setInputListener(this)
        viewProvider.setListener(this)

        // A single Runnable instance lets dismissSnack cancel any queued copy of itself with
        // removeCallbacks.
        dismissRunnable = Runnable { dismissSnack() }
    }

    // region InputViewListener
    override fun uploadTriggered() {
        eventListener?.handleEvent("user_action", UserEvent("file_upload"))
    }

    override fun uploadCanceled() {
        eventListener?.handleEvent("user_action", UserEvent("file_detach"))
    }

    override fun inputStarted(method: InputMethod) {
        // The state codes in use are 0 for start, 1 for end and 2 for a change of input source.
        eventListener?.handleEvent("user_action", UserInputEvent(method, 0))
    }

    override fun inputEnded() {
        eventListener?.handleEvent(
            "user_action",
            UserInputEvent(state = 1)
        )
    }

    override fun sendTriggered(text: String) {
        // Sending goes only through the provider's onSend callback and raises no event here.
        viewProvider?.onSend?.invoke(text)
    }

    override fun inputSourceChanged(method: InputMethod) {
        eventListener?.handleEvent("user_action", UserInputEvent(method, 2))
    }

    override fun onError(error: NRError) {
        Log.e("chatInput", "onError: error = $error")
    }

    private fun dismissSnack() {
        // Pending posted dismissals are removed first, so a queued run does not hide the view a
        // second time.
        handler.removeCallbacks(dismissRunnable)
        synchronized(snackSync) {
            try {
                snackView?.visibility = View.GONE
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun getContext(): Context? {
        // The snack view's context is tried before the component view's; the result is null when
        // neither exists.
        snackView?.context?.let { return it }
        view?.context?.let { return it }
        return null
    }

    override fun onSelection(selected: Spannable) {
        // The source-change event is raised before the selected text is sent.
        inputSourceChanged(InputMethod.autocomplete)
        sendTriggered(selected.toString())
    }

    override fun clear() {
        eventListener = null
        viewProvider?.clear()
        refViewProvider.clear()
    }

    /**
     * These calls go to delegateProvider, which is held directly rather than through the soft
     * reference.
     */
    override fun enable(enable: Boolean) = delegateProvider.enable(enable)

    override fun getNoticeDispatcher(): DispatchContinuation? = delegateProvider.getNoticeDispatcher()

    override fun setNoticeDispatcher(value: DispatchContinuation?) {
        delegateProvider.setNoticeDispatcher(value)
    }

    override fun getNotifier(): Notifiable = delegateProvider.getNotifier()

    override fun getView(): View? = delegateProvider.getView()

    override fun pause() = delegateProvider.pause()

    override fun setListener(listener: (String, CmpEvent) -> Unit) =
        delegateProvider.setListener(listener)

    override fun update(data: ChatInputData) = delegateProvider.update(data)
}
