/*
 * Deprecated provider for read-more adapters that has no factory. Its ReadmoreConfig starts
 * without a threshold or range, so the threshold reads null until set.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context

import com.daldario.cloud.ui.structure.elements.IncomingElementModel
import com.daldario.cloud.ui.views.adapters.ReadmoreAdapter

@Deprecated("Will be removed in future release")
class ReadmoreUIProvider(
    context: Context
) : UIProvider<Unit, ReadmoreAdapter, IncomingElementModel>() {
    val readmoreConfig = ReadmoreConfig()
    override var overrideFactory: Unit = Unit

    init {
        baseConfig = { this }
    }
}
