/*
 * Lets a component that can be rejected also be confirmed, with shouldConfirm defaulting to true.
 */
package com.ixrerex.core.interfaces

import ixrerex.core.RejectionInterface

interface ConfirmationInterface : RejectionInterface {
    fun confirm()
    override fun reject()
    val shouldConfirm: Boolean
        get() = true
}
