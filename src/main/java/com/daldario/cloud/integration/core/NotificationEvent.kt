/*
 * Event named "notification" that carries a Notification as a typed property.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.Notification

class NotificationEvent(val notification: Notification) : Event("notification")
