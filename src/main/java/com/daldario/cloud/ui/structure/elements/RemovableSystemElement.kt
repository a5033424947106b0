/*
 * A system chat element that stays non-removable until it is notified. On notification it marks
 * itself removable, sends a "removables_update" notification carrying its eId, and unregisters
 * from the dispatcher. Its removal notification names are stored on the wrapped
 * RemovableSystemStatement, which is reached through a safe cast of chatStatement.
 */
package com.daldario.cloud.ui.structure.elements

import android.util.Log
import com.daldario.cloud.core.model.RemovableSystemStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.DispatchContinuation
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.core.utils.SystemUtil

@Deprecated("Will be removed in future release")
open class RemovableSystemElement : NotifiableSystemElement {
    /**
     * Starts false and is set true only in onNotify; isRemovable simply reports it.
     */
    private var canRemove: Boolean = false

    constructor( statement: RemovableSystemStatement) : super(RemovableSystemMessageElement, statement)

    constructor(
        removalNotifications: ArrayList<String>,
        content: String,
        scope: StatementScope,
        timestamp: Long = SystemUtil.generateTimestamp()
    ) : super(RemovableSystemMessageElement, RemovableSystemStatement(removalNotifications, content, scope, timestamp))

    /**
     * Null when chatStatement is not a RemovableSystemStatement. In that case the getter below
     * returns a new empty list and the setter does nothing.
     */
    private val removableStatement: RemovableSystemStatement?
        get() = chatStatement as? RemovableSystemStatement

    private var removalNotifications: ArrayList<String>
        get() = removableStatement?.notifications ?: arrayListOf()
        set(value) { removableStatement?.let { it.notifications = value } }

    override fun isRemovable(): Boolean = canRemove

    override fun isStorageReady(): Boolean = false

    override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) {
        Log.d("removableSystem", "RemovableSystemElement:onNotify notified on [${notification.notification}]")
        canRemove = true
        dispatcher.notify(
            Notification(
                "removables_update", eId
            )
        )
        // The element is dropped from the dispatcher right after announcing the change, so it
        // handles one notification.
        dispatcher.unregister(this)
    }

    override fun notifications(): ArrayList<String> = removalNotifications

}
