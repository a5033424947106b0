package com.daldario.cloud.ui.structure.handlers

import android.content.Context
import com.daldario.cloud.integration.core.AccountInfo

@Deprecated("Will be removed in future release")
interface HandlerFactory {
    /**
     * Null when the account has no ChatHandler.
     */
    fun getHandler(context: Context, account: AccountInfo): ChatHandler?
}
