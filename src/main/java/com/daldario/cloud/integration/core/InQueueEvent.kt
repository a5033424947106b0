/*
 * StateEvent for the "In_Queue" state. It holds the queue position, whether the unavailable form
 * is enabled, and two optional branded strings.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.model.StatementScope

@Deprecated("Will be removed in a future release")
class InQueueEvent( var position: Int, var unavailableFormEnabled: Boolean, scope: StatementScope ) : StateEvent("In_Queue", scope ) {
    var cancelWaitBranded: String? = null
    var positionBranded: String? = null
}
