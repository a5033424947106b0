package com.daldario.cloud.integration.core

import com.daldario.cloud.core.utils.Event

/**
 * An action of the user (e.g. "file_attach"), with its data.
 */
open class UserEvent @JvmOverloads constructor(val action: String, data: Any? = null) : Event("user_action", data)
