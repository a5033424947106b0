/*
 * A LinearLayout whose background comes from its UI config. Assigning uiConfig applies
 * textViewBackground immediately, but the initial config built from the context is not applied
 * until a new config is set.
 */
package com.daldario.cloud.ui.views.autocomplete

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

internal class CustomedAutocompleteFrame @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var uiConfig = CustomedAutocompleteUIConfig(context)
        set(value) {
            field = value
            updateUI()
        }

    private fun updateUI() {
        background = uiConfig.textViewBackground
    }
}
