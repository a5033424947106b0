package com.daldario.cloud.core.utils

/**
 * A class that has some kind of business logic result, either a success or a failure
 *
 */
class Result<out T>(
    internal val value: T?,
    internal val failure: Failure?
) {

    /**
     * Invokes the given function if success
     *
     * @param action function to execute
     */
    fun onSuccess(action: (T) -> Unit): Result<T> {
        // A success holding null never runs action, just as a failure never does.
        value?.let(action)

        // Returns this so onSuccess and onFailure can be chained.
        return this
    }

    /**
     * Invokes the given function if failure
     *
     * @param action function to execute
     */
    fun onFailure(action: (NRError) -> Unit): Result<T> {
        failure?.let {
            // The action receives the wrapped NRError, not the Failure.
            action(it.error)
        }

        return this
    }

    companion object {

        /**
         * Result is successful, carrying the given [value]
         *
         * @param value result value
         * @return Result<T>
         */
        fun <T> success(value: T): Result<T> = Result(value, null)

        /**
         * Result is a failure
         *
         * @param error error description of why the failure happened
         *
         * @return result
         */
        fun <T> failure(error: NRError): Result<T> = Result(null, Failure(error))
    }

    /**
     * A class that there is a failure in the business level.
     *
     * @property error Describes the error that has happened
     */
    data class Failure(val error: NRError)
}
