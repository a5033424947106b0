/*
 * Event named "actionRequest" that carries an action string, optional details of type Data, and an
 * optional callback that takes Results.
 */
package com.daldario.cloud.integration.core

import com.daldario.cloud.core.utils.Event

@Deprecated("Will be removed in a future release")
open class ActionRequestEvent<Data,Results> (var action: String, var details : Data? = null, var callback: ((Results) -> Unit)? = null): Event( "actionRequest" ) {
    /**
     * Action names that the action field can hold.
     */
    companion object {
        const val FeaturePermissionRequest                  = "featurePermissionRequest"
        const val FetchRecordingsRequest                    = "fetchRecordingsRequest"
    }
}
