/*
 * Builds a non-removable chat element of type DatestampElement from a timestamp, with empty text
 * and UnknownScope unless the caller gives others.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.StatementScope

@Deprecated("Will be removed in future release")
class DatestampHeader : ChatElement {

    constructor(timestamp: Long, content: String = "",
                scope: StatementScope = StatementScope.UnknownScope)
            : super(DatestampElement, content, scope, timestamp)

    override fun isRemovable() = false
}
