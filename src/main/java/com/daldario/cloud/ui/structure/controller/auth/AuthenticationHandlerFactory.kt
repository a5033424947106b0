package com.daldario.cloud.ui.structure.controller.auth

import android.content.Context

import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.messenger.MessengerAccount
import com.daldario.cloud.integration.messenger.auth.AuthenticationHandler
import com.daldario.cloud.integration.messenger.auth.DefaultAuthenticationHandler

/**
 * Interface used for creating auth handler. Used to handle auth by using [AuthenticationStatus]
 */
interface AuthenticationHandlerFactory {

    /**
     * Returns null when the account type has no auth handler, and callers then skip the auth
     * check.
     */
    fun create(context: Context, account: AccountInfo): AuthenticationHandler?
    /**
     * It is a default factory to create auth handler for the Messenger account[MessengerAccount]
     */
    class DefaultFactory : AuthenticationHandlerFactory {

        // Only a MessengerAccount gets a handler; every other AccountInfo yields null.
        override fun create(context: Context, account: AccountInfo): AuthenticationHandler? = when (account) {
            is MessengerAccount -> DefaultAuthenticationHandler(context)
            else -> null
        }
    }
}
