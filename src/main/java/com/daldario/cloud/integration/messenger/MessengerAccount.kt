package com.daldario.cloud.integration.messenger

import com.daldario.cloud.integration.core.Account
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.messenger.auth.AuthenticationInfo

/**
 * MessengerAccount is a subclass of the Account. It stores the data related to the account for the messenger platform.
 */
class MessengerAccount : Account {
    var deploymentId: String
        get() = apiKey.takeIf { !it.isNullOrBlank() } ?: "missing_data"
        set(value) {
            apiKey = value
        }

    var domain: String
        get() {
            return info.getConfiguration("domain") as String? ?: "missing_data"
        }
        set(value) {
            info.addConfigurations("domain" to value)
        }

    var logging: Boolean?
        get() {
            return info.getConfiguration("logging") as Boolean?
        }
        set(value) {
            if (value == null) info.removeConfiguration("logging") else info.addConfigurations("logging" to value)
        }

    var customAttributes: Map<String, String>
        get() {
            // With no stored entry, the result is an empty map.
            return (info.getExtraData("CustomAttributes") as Map<String, String>?) ?: emptyMap()
        }
        set(value) {
            info.addExtraData("CustomAttributes" to value)
        }

    var authenticationInfo: AuthenticationInfo?
        get() {
            return info.getExtraData("AuthenticationInfo") as AuthenticationInfo?
        }
        /**
         * Written only through setAuthenticationInfo.
         */
        private set(value) {
            if (value == null) info.removeExtraData("AuthenticationInfo") else info.addExtraData("AuthenticationInfo" to value)
        }

    /**
     * Sets authentication information.
     *
     * @param authCode the auth code required for customer authentication.
     * @param redirectUri the redirect url required for customer authentication.
     * @param codeVerifier the code verifier required for customer authentication.
     */
    fun setAuthenticationInfo(authCode: String, redirectUri: String, codeVerifier: String?) {
        authenticationInfo = AuthenticationInfo(authCode, redirectUri, codeVerifier)
    }

    /**
     * Used to restore account data from the persistent storage.
     */
    constructor(accountInfo: AccountInfo) : super(accountInfo) {
        // Reading through the getter and writing back stores "missing_data" when the restored
        // configuration has no domain. This means the configuration always holds a domain entry
        // afterwards.
        domain = domain
    }

    /**
     * Used to create a new account data instance.
     */
    constructor(deploymentId: String, domain: String) : super(deploymentId) {
        this.domain = this.domain
        this.domain = domain
    }
}
