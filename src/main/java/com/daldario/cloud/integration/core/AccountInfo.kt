package com.daldario.cloud.integration.core

/**
 * The account a chat is opened for: its key and the session information kept with it.
 */
interface AccountInfo {
    var apiKey: String
    var info: SessionInfo

    fun update(account: AccountInfo)
}
