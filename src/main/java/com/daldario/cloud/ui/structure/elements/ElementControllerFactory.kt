package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.ui.viewholder.controllers.UIElementController

/**
 * Must return a non-null controller for every scope it is given, including scopes without special
 * handling.
 */
@Deprecated("Will be removed in future release")
interface ElementControllerFactory {

    /**
     * Produce UIElementController, that handles the [ChatElement] of particular Scope
     *
     * @param scope - StatementScope by which we want to provide controller
     * @return [UIElementController]
     */
    fun produceController(scope: StatementScope): UIElementController<*>
}
