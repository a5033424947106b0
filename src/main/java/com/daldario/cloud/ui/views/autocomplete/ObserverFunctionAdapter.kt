/*
 * Lets a plain function act as a LiveData Observer. Equality and hash come from the wrapped
 * function, so two adapters around the same function compare equal.
 */
package com.daldario.cloud.ui.views.autocomplete

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class ObserverFunctionAdapter<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: T) {
        function(value)
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other is Observer<*> && other is FunctionAdapter -> functionDelegate == other.functionDelegate
            else -> false
        }
    }

    override fun hashCode() = functionDelegate.hashCode()
}
