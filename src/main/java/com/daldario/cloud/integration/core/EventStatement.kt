/*
 * Base class for event statements. It is a ChatStatement with the fixed text "N/A", a timestamp
 * that defaults to SystemUtil.generateTimestamp(), and an unknown scope by default.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil

@Deprecated("Will be removed in a future release")
open class EventStatement @JvmOverloads constructor( timestamp: Long = SystemUtil.generateTimestamp(), scope: StatementScope = StatementScope.UnknownScope ) : ChatStatement( "N/A", timestamp, scope )
