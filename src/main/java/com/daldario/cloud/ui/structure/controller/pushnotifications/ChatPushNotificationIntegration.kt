package com.daldario.cloud.ui.structure.controller.pushnotifications

import android.content.Context

import com.daldario.cloud.core.utils.MutableLazy
import com.daldario.cloud.core.utils.Result
import com.daldario.cloud.integration.messenger.MessengerAccount
import com.daldario.cloud.integration.messenger.pushnotifications.PushHandlerFactory

/**
 * Interface to connect client with PUSH notification flow
 *
 */
object ChatPushNotificationIntegration {

    /**
     * Built on first read; being a var, it can be reassigned within the module.
     */
    internal var pushHandlerFactory: PushHandlerFactory<MessengerAccount> by MutableLazy { PushHandlerFactory<MessengerAccount>() }

    /**
     * Sets token for push notification to api.
     */
    @JvmStatic
    suspend fun setPushToken(context: Context, deviceToken: String, account: MessengerAccount): Result<Unit> {
        // A push handler is requested on every call, so no handler is held between setting and
        // removing a token.
        return pushHandlerFactory.createPushHandler(context, account).setPushToken(deviceToken)
    }

    /**
     * Removes token for push notification from the api
     *
     */
    @JvmStatic
    suspend fun removePushToken(context: Context, account: MessengerAccount): Result<Unit> {
        // The handler's Result is returned as is, including failures.
        return pushHandlerFactory.createPushHandler(context, account).removePushToken()
    }
}
