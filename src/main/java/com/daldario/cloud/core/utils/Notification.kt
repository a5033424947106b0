package com.daldario.cloud.core.utils

/**
 * A named notification with optional data, dispatched to the [Notifiable]s registered for its name.
 */
open class Notification @JvmOverloads constructor(val notification: String, val data: Any? = null) {
    override fun toString(): String = "Notification[$notification, data:$data]"
}

/**
 * Listens to the notifications it names.
 */
interface Notifiable {
    fun notifications(): ArrayList<String> = arrayListOf()

    fun onNotify(notification: Notification, dispatcher: DispatchContinuation)
}

/**
 * What a notified listener may do with the dispatcher: notify others, or stop listening.
 */
interface DispatchContinuation {
    fun notify(notification: Notification)

    fun unregister(notifiable: Notifiable)
}
