/*
 * Holds a list of quick options alongside a statement, with the fixed type 6. The statement's
 * scope is given to the superclass at construction. elemScope reads the current statementResponse,
 * so reassigning that field changes the scope this element reports.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.model.ChatStatement
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.integration.bot.models.QuickOption

@Deprecated("Will be removed in future release")
class QuickOptionsElement(
        var options: List<QuickOption>? = null,
        statement: ChatStatement
) : ChatElement(6, statement.scope),
        OptionsElementModel {

    var statementResponse: ChatStatement = statement

    /*
     * ElementModel impl
     */
    override val elemScope: StatementScope
        get() = statementResponse.scope

    override val elemOptions: List<QuickOption>?
        get() = options
}
