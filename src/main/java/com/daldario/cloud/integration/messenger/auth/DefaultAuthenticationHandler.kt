/*
 * Asks whether an account needs authorization by building a messenger transport from that
 * account's configuration and querying its messaging client. Construction hands the context to
 * DefaultVault before any check runs.
 */
package com.daldario.cloud.integration.messenger.auth

import android.content.Context
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.messenger.MessengerAccount
import com.daldario.cloud.integration.messenger.configuration
import com.daldario.cloud.messenger.transport.core.MessengerTransportSDK
import com.daldario.cloud.messenger.transport.util.DefaultVault

/**
 * The Default Authentication Handler.
 *
 * @param context A [Context] instance.
 */
class DefaultAuthenticationHandler(context: Context) : AuthenticationHandler {
  /**
   * Replaced on each shouldAuthorize call, so it holds the transport from the latest call.
   */
  private var messengerTransport: MessengerTransportSDK? = null

  init {
    DefaultVault.setContext(context)
  }

  override fun shouldAuthorize(account: AccountInfo, callback: (Boolean) -> Unit) {
    messengerTransport = MessengerTransportSDK(MessengerAccount(account).configuration())
    // If createMessagingClient returns null, the callback is never invoked.
    messengerTransport?.createMessagingClient()?.shouldAuthorize {
      callback.invoke(it)
    }
  }
}
