package com.daldario.cloud.core.utils

/**
 * Data with the error that came with it, if any.
 */
open class DataStructure<T> @JvmOverloads constructor(open val data: T?, open val error: NRError? = null)
