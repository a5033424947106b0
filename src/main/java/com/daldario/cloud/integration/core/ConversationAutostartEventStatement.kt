/*
 * Event statement marking a conversation autostart; when no scope is given it uses
 * StatementScope.UnknownScope.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.StatementScope

class ConversationAutostartEventStatement @Deprecated("Will be removed in a future release") constructor(timestamp: Long, scope: StatementScope) : EventStatement(timestamp, scope) {
    constructor(timestamp: Long) : this(timestamp, StatementScope.UnknownScope)
}
