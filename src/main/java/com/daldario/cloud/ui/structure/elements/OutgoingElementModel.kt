/*
 * An interface for outgoing elements that extends ElementModel and adds no members of its own.
 */
package com.daldario.cloud.ui.structure.elements

@Deprecated("Will be removed in future release")
interface OutgoingElementModel : ElementModel {


}
