/*
 * A partial ChatHandler that holds its event listener through a SoftReference and delivers events
 * to it with runMain on coroutineDispatcher, which is Main by default. It also tracks a paused
 * flag through onPause and onResume. The repository, settings, custom attributes, reconnect and
 * isActive members get inert defaults.
 */
package com.daldario.cloud.ui.structure.handlers

import android.util.Log
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.core.utils.softRef
import com.daldario.cloud.integration.core.StateEvent
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.core.configuration.EnalabilityValidator
import com.daldario.cloud.ui.adapter.ChatRepository
import com.daldario.cloud.ui.structure.configuration.UiConfigurations
import java.lang.ref.SoftReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

@Deprecated("Will be removed in future release")
abstract class BaseChatHandler : ChatHandler {
    /**
     * Because this is a soft reference, the listener may be reclaimed. listener then reads null
     * and any passed events are dropped.
     */
    private var wEventListener: SoftReference<EventListener>? = null
    val listener: EventListener?
        get() = wEventListener?.get()

    protected fun listener(value: EventListener?) {
        wEventListener = if (value != null) softRef(value) else null
    }

    protected var paused: Boolean = false

    internal var coroutineDispatcher: CoroutineDispatcher = Dispatchers.Main
    internal var ioDispatcher: CoroutineDispatcher = Dispatchers.IO


    override fun getChatRepository(): ChatRepository = ChatRepository.DummyRepository()

    /**
     * Returns a plain ChatSettings. The generic cast is unchecked, so a caller expecting a
     * narrower T needs a subclass override.
     */
    protected open fun <T : ChatSettings> initChatSettings(): T = ChatSettings() as T

    protected fun passEvent(event: Event) {
        // Nothing happens when no listener is set or the listener was reclaimed.
        listener?.runMain(coroutineDispatcher) { it.handleEvent(event) }
    }

    protected open fun passStateEvent(state: String, data: Any? = null) {
        // Wraps the state name and data together with this handler's scope before dispatching.
        passEvent(StateEvent(state, scope, data))
    }

    /**
     * pass [Event]s to listener
     *
     */
    protected open fun passStateEvent(event: StateEvent) {
        passEvent(event)
    }


    override fun setListener(listener: EventListener?) {
        listener(listener)
    }

    override fun destruct() {
        Log.d("BaseChatHandler", ":destruct")
        // Clears the referent but keeps the reference object, so listener reads null until
        // setListener is called again.
        wEventListener?.clear()
    }

    override fun updateCustomAttributes(customAttributes: Map<String, String>) {}

    override fun onPause() {
        Log.d("BaseChatHandler", "${this::class.java.name} :onPause")
        paused = true
    }

    override fun onResume() {
        Log.d("BaseChatHandler", "${this::class.java.name} :onResume")
        paused = false
    }

    override val isActive: Boolean
        get() = false

    override fun reconnectChat() {

    }
    /**
     * configurationRepository must implement EnalabilityValidator, or the cast throws. A null
     * default falls back to UiConfigurations.FeaturesDefaults for that name. The validator
     * argument is not used.
     */
    override fun isEnabled(name: String, default: Boolean?, validator: Any?): Boolean? {
        return (configurationRepository as EnalabilityValidator).isEnabled(
            name,
            default ?: UiConfigurations.FeaturesDefaults.isEnabled(name)
        )
    }
}
