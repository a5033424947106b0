package com.daldario.cloud.ui.components

import android.view.View
import com.daldario.cloud.core.utils.DispatchContinuation
import com.daldario.cloud.core.utils.Notifiable
import com.daldario.cloud.ui.structure.CmpEvent

/** Common Chat component interface */
@Deprecated("Will be removed in a future release")
interface ChatComponent<DATA> {
    /** Use for setup listeners of the components */
    fun getNoticeDispatcher(): DispatchContinuation? = null

    /** Use for setup listeners of the components */
    fun setNoticeDispatcher(notice: DispatchContinuation?) {}

    /** Setup interaction listener. Use {@param listener} for listen interaction events. */
    fun setListener(listener: ((id: String, event: CmpEvent?) -> Unit)? = null) {}

    /** Should return component view */
    fun getView(): View? = null

    /** Called by client for update provided data */
    fun update(data: DATA) {}

    /** Called by client for batch in-/enable of component's view */
    fun enable(enable: Boolean) {}

    /** Clear component data */
    fun clear() {}

    /**
     * Does nothing unless overridden, like the other optional calls here.
     */
    fun pause() {}

    /** Notification system support */
    fun getNotifier(): Notifiable? = null

    /**
     * Implements every member with the interface defaults: no view, dispatcher or notifier, and
     * no-op calls.
     */
    class Defaults<DATA> : ChatComponent<DATA>
}
