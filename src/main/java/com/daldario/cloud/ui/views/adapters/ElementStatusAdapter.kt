/*
 * Declares status hooks whose bodies are all empty, so an implementer overrides only what it
 * supports and other calls do nothing.
 */
package com.daldario.cloud.ui.views.adapters

import com.daldario.cloud.ui.views.StatusIconConfig

@Deprecated("Will be removed in a future release")
interface ElementStatusAdapter {
    fun setStatus(status: Int, statusText: String? = null) {}
    fun setStatusIconConfig(statusIconStyle: Int) {}
    fun setStatusIconConfig(statusIcon: StatusIconConfig) {}
    fun clear() {}
    fun enableStatus(enable: Boolean) {}
}
