/*
 * Holds an account's API key and session info. Equality and hashing use only the key, so an
 * Account equals another Account with the same key, or a String holding that key.
 */
package com.daldario.cloud.integration.core

@Deprecated("Will be removed in a future release")
open class Account(
    override var apiKey: String = "",
    override var info: SessionInfo = SessionInfo()
) : AccountInfo {
    constructor(account: AccountInfo) : this( account.apiKey, account.info )

    /**
     * Leaves apiKey as it is and hands only the other account's info to info.update.
     */
    override fun update(account: AccountInfo) = info.update(account.info)

    override fun equals(other: Any?): Boolean = if (other is Account) apiKey == other.apiKey else if (other is String) apiKey == other else false

    override fun hashCode(): Int = apiKey.hashCode()
}
