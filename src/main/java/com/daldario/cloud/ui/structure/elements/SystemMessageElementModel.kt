/*
 * Marker interface that extends ElementModel without adding members.
 */
package com.daldario.cloud.ui.structure.elements

@Deprecated("Will be removed in future release")
interface SystemMessageElementModel : ElementModel
