/*
 * Hands out push handlers, always a DefaultPushHandler built from the given context and account.
 */
package com.daldario.cloud.integration.messenger.pushnotifications

import android.content.Context
import com.daldario.cloud.integration.messenger.MessengerAccount

internal class PushHandlerFactory {

    fun createPushHandler(context: Context, account: MessengerAccount): PushHandler {
        return DefaultPushHandler(context, account)
    }
}
