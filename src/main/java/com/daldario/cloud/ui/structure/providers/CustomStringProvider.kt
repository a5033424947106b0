package com.daldario.cloud.ui.structure.providers

import com.daldario.cloud.core.utils.DataProvider

/**
 * Basic String provider - providing customized strings
 */
@Deprecated("Will be removed in future release")
fun interface CustomStringProvider : DataProvider<String, String> {
    /**
     *
     * @param id String name identifier
     * @param fallback String replacement
     */
    override fun provide(id: String, fallback: String): String
}
