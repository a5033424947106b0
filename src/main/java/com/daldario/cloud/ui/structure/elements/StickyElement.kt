/*
 * Empty marker interface that only tags the types implementing it.
 */
package com.daldario.cloud.ui.structure.elements

@Deprecated("Will be removed in future release")
interface StickyElement
