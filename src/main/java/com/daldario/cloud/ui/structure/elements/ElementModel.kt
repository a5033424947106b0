package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.StatementScope

/**
 * What the chat's UI shows of an element: its time, content, scope and type.
 */
interface ElementModel {
    val elemTimestamp: Long
    val elemContent: String?
    val elemScope: StatementScope?
    val elemType: Int
}
