package com.daldario.cloud.ui.structure.elements

/**
 * Marker interface that tags the models of incoming (agent) elements.
 */
interface IncomingElementModel : ElementModel
