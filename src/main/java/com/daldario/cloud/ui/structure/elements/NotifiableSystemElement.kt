/*
 * A system chat element that accepts notifications, with type SystemMessageElement by default.
 * onNotify ignores every notification and never touches the dispatcher, so nothing happens unless
 * a subclass overrides it.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.utils.DispatchContinuation
import com.daldario.cloud.core.utils.Notifiable
import com.daldario.cloud.core.utils.Notification

@Deprecated("Will be removed in future release")
open class NotifiableSystemElement : SystemChatElement, Notifiable {

    constructor(type: Int = SystemMessageElement, statement: ChatStatement)
            : super(type = type, statement = statement)

    override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) {}
}
