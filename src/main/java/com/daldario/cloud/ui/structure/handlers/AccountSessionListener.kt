/*
 * Extends AccountInfoProvider and adds no members of its own.
 */
package com.daldario.cloud.ui.structure.handlers

@Deprecated("Will be removed in future release")
interface AccountSessionListener : AccountInfoProvider {
}
