/*
 * Wraps an AccountInfo as the payload of an Event named "data"; getAccount casts that payload back
 * to AccountInfo.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.utils.Event

@Deprecated("Will be removed in a future release")
class AccountEvent( account: AccountInfo ) : Event("data", account) {
    fun getAccount() = data as AccountInfo
}
