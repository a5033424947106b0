package ixrerex.scanui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver<T>(private val function: (T) -> Unit): Observer<T>, FunctionAdapter {

    override fun onChanged(value: T) = function(value)

    /**
     * Checks the equality of two [Observer] objects by checking the equality of their functions.
     * @see java.lang.Object.equals
     * @param other the object to compare with
     */
    override fun equals(other: Any?): Boolean =
        other is Observer<*> && other is FunctionAdapter
                && function == other.functionDelegate

    /**
     * Returns a hash code based on the [function]
     * @see java.lang.Object.hashCode
     */
    override fun hashCode(): Int =  functionDelegate.hashCode()

    override fun getFunctionDelegate(): Function<*> = function
}
