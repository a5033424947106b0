/*
 * An "actionRequest" event carrying a function to apply to an AccountSessionListener handler.
 */
package com.daldario.cloud.ui.structure

import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.ui.structure.handlers.AccountSessionListener

@Deprecated(message = "Will be removed in future release")
internal class AccountListenerEvent(val listenerInvoke: (handler: AccountSessionListener) -> Unit): Event("actionRequest")
