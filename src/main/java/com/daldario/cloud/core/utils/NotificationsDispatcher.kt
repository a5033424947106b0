/*
 * Routes named notifications to listeners, holding each listener only by weak reference so that
 * registration does not keep it alive. Registration appends under a lock on the map. notify looks
 * up the key and calls onNotify on each still-live listener, passing the dispatcher itself.
 * Unregistering removes matches first, then drops lists left empty, again under the lock.
 * Copy-on-write lists let listeners unregister during a callback without disturbing the loop in
 * progress.
 */
package com.daldario.cloud.core.utils

import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class NotificationsDispatcher : DispatchContinuation {
    private val notificators : ConcurrentHashMap<String, CopyOnWriteArrayList<WeakReference<Notifiable>>> = ConcurrentHashMap()

    /**
     * Register a Notifiable to multiple notifications.
     */
    fun register(notifiable: Notifiable, notifications : ArrayList<String>) {
        Log.v("NotificationsDispatcher","register $notifiable to notifications")
        synchronized(notificators) {
            // A missing key gets a fresh one-element list. Registering the same listener twice
            // stores two references, so it is notified twice.
            notifications.forEach { notificationsKey -> notificators[notificationsKey]?.add(
                notifiable.weakRef()
            ) ?: notificators.put(
                notificationsKey,
                CopyOnWriteArrayList(
                    arrayOf(notifiable.weakRef())
                )
            ) }
        }
    }

    /**
     * Register a Notifiable to the notifications it declares.
     */
    fun register(notifiable: Notifiable){
        register(notifiable,notifiable.notifications())
    }

    /**
     * Dispatches the notification to every live Notifiable registered to it.
     */
    override fun notify(notification: Notification) {
        Log.d("NotificationsDispatcher","Dispatcher:notify ${notification.notification}")
        notificators[notification.notification]?.let {
            it.forEach { weakRef ->
                Log.d("NotificationsDispatcher","Dispatcher: notifying ${weakRef.get()}")
                // Iteration runs over a snapshot of the list. References whose listener has been
                // collected return null and are skipped.
                weakRef.get()?.onNotify(notification,this)
            }
        }
    }

    /**
     * Removes the Notifiable from all notifications and drops notifications left without listeners.
     */
    override fun unregister(notifiable: Notifiable) {
        Log.d("NotificationsDispatcher","Dispatcher: unregister $notifiable")
        val emptyNotifications = mutableListOf<MutableMap.MutableEntry<String, CopyOnWriteArrayList<WeakReference<Notifiable>>>>()
        notificators.entries.forEach { entry ->
            val subscription = entry.value.find {
                // Only the first match per key is removed, so a listener registered twice under a
                // key keeps one reference.
                it.get() == notifiable
            }

            subscription?.let {
                Log.d("removableSystem","Dispatcher:removing notifiable $subscription from ${entry.key} notification")
                entry.value.remove(it)
                emptyNotifications.add(entry)
            }
        }

        synchronized(notificators) {
            emptyNotifications.forEach {
                // Emptiness is rechecked under the lock, so a key that gained a listener through
                // register is kept. For example, if key "a" held only x, unregister(x) empties it
                // and the entry is removed.
                if (it.value.isEmpty()) {
                    notificators.entries.remove(it)
                    Log.d("removableSystem","Dispatcher:removing entry ${it.key} from structure")
                }
            }
        }
    }

    /**
     * Clear Dispatcher
     */
    fun clear(){
        Log.d("NotificationsDispatcher","Dispatcher:clear all ")
        notificators.clear()
    }

}
