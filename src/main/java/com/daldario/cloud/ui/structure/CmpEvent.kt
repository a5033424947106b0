/*
 * An event with no payload, identified only by its name constant.
 */
package com.daldario.cloud.ui.structure

import com.daldario.cloud.core.utils.Event

class CmpEvent : Event(EventName) {
    companion object {
        const val EventName = "Component"
    }
}
