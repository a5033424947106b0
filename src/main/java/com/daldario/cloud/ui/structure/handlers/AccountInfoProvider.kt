/*
 * An AsyncDataProvider whose input and output types are both AccountInfo, plus an update method
 * that takes an account.
 */
package com.daldario.cloud.ui.structure.handlers

import com.daldario.cloud.core.utils.AsyncDataProvider
import com.daldario.cloud.integration.core.AccountInfo

@Deprecated("Will be removed in future release")
interface AccountInfoProvider : AsyncDataProvider<AccountInfo, AccountInfo> {
    fun update(account: AccountInfo)
}
