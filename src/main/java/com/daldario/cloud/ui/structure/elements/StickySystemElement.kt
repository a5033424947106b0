/*
 * A RemovableSystemElement built from notifications, content, scope and an optional timestamp,
 * also tagged with StickyElement and adding no behaviour.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.SystemUtil

@Deprecated("Will be removed in future release")
class StickySystemElement
    (
    removalNotifications: ArrayList<String>,
    content: String,
    scope: StatementScope,
    timestamp: Long = SystemUtil.generateTimestamp()
) : RemovableSystemElement(removalNotifications, content, scope, timestamp), StickyElement
