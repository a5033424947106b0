/*
 * Gets an auth handler for the account from a replaceable factory and asks it whether new
 * authorization is needed, with the answer delivered through the callback.
 */
package com.daldario.cloud.ui.structure.controller.auth

import android.content.Context

import com.daldario.cloud.core.utils.MutableLazy
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.messenger.auth.AuthenticationHandler

/**
 * Entry point to check whether new auth is needed
 * @see(com.daldario.cloud.ui.structure.controller.auth.AuthenticationHandlerFactory)
 */
object AuthenticationStatus {

    internal var factory: AuthenticationHandlerFactory by MutableLazy { AuthenticationHandlerFactory.DefaultFactory() }

    @JvmStatic
    fun shouldAuthorize(context: Context, account: AccountInfo, callback: (Boolean) -> Unit) {
        val handler: AuthenticationHandler? = factory.create(context, account)
        // When the factory returns null, which the default one does for non-Messenger accounts,
        // the callback is never called.
        handler?.shouldAuthorize(account, callback)
    }
}
