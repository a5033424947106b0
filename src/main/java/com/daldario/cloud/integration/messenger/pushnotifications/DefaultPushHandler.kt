/*
 * Registers and removes this device's push token through the messenger transport, and turns any
 * thrown error into a failed Result holding an NRError. The secondary constructor stores the
 * context in DefaultVault and then builds the transport from the account configuration. An
 * instance made with the no-argument constructor has no transport until messengerTransport is
 * assigned, so either call then fails with general_error. Each call creates a new push service
 * from the transport.
 */
package com.daldario.cloud.integration.messenger.pushnotifications

import android.content.Context
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.Result
import com.daldario.cloud.integration.messenger.MessengerAccount
import com.daldario.cloud.integration.messenger.configuration
import com.daldario.cloud.messenger.transport.core.ErrorCode
import com.daldario.cloud.messenger.transport.core.MessengerTransportSDK
import com.daldario.cloud.messenger.transport.push.DeviceTokenException
import com.daldario.cloud.messenger.transport.push.PushProvider
import com.daldario.cloud.messenger.transport.util.DefaultVault

/**
 * Default implementation of the push handler contract.
 *
 * @see PushHandler
 */
internal class DefaultPushHandler() : PushHandler {

    internal lateinit var messengerTransport: MessengerTransportSDK

    /**
     * @param context The context of the caller.
     * @param account The messengerAccount object with all the info relative to the messenger & org.
     */
    constructor(
        context: Context,
        account: MessengerAccount
    ) : this() {
        DefaultVault.context = context
        messengerTransport = MessengerTransportSDK(account.configuration())
    }

    override suspend fun setPushToken(deviceToken: String): Result<Unit> = try {
        // The token is always synchronized as an FCM token.
        val provider = PushProvider.FCM
        messengerTransport.createPushService().synchronize(deviceToken, provider)
        Result.success(Unit)
    } catch (ex: Throwable) {
        // Only a DeviceTokenException whose code is DeploymentIdMismatch maps to
        // push_deployment_id_mismatch; any other throwable, including other error codes, maps to
        // general_error.
        val message = if ((ex as? DeviceTokenException)?.errorCode == ErrorCode.DeploymentIdMismatch) {
            "push_deployment_id_mismatch"
        } else {
            "general_error"
        }
        Result.failure(NRError(message, ex.message, ex))
    }

    override suspend fun removePushToken(): Result<Unit> = try {
        messengerTransport.createPushService().unregister()
        Result.success(Unit)
    } catch (ex: Throwable) {
        // Every failure here, whatever its type, is reported as general_error with the original
        // throwable attached.
        Result.failure(NRError("general_error", ex.message, ex))
    }
}
