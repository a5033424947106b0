/*
 * Gives attach services a fragment and a listener looked up on demand, and lets subclasses report
 * an attached file URI as a user action event with a completion callback.
 */
package com.daldario.cloud.ui.services

import android.net.Uri

import androidx.fragment.app.Fragment

import com.daldario.cloud.core.utils.EventListener
import com.daldario.cloud.integration.core.FileAttachEventData
import com.daldario.cloud.integration.core.UserEvent

@Deprecated("Will be removed in a future release")
abstract class AbstractAttachService(
    val fragment: Fragment,
    val eventListenerProvider: () -> EventListener?
) {

    protected fun fireAttachFileEvent(uri: Uri, onAttach: () -> Unit = {}) {
        // The provider is called on each fire, so a listener set later is still reached, and a
        // null result drops the event.
        eventListenerProvider.invoke()?.handleEvent(
            "user_action",
            UserEvent("file_attach", FileAttachEventData(uri, onAttach))
        )
    }
}
