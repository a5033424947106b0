/*
 * Deprecated provider for queue adapters: create asks overrideFactory for an adapter, then returns
 * it after configure(). baseConfig is set during construction, before any create call.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context

import com.daldario.cloud.ui.views.QueueCmpAdapter
import com.daldario.cloud.ui.views.QueueViewImp

@Deprecated("Will be removed in future release")
class QueueCmpUIProvider(context: Context) : UIProvider<QueueCmpUIProvider.QueueFactory, QueueCmpAdapter, Unit>() {
    override var overrideFactory: QueueFactory = QueueFactory.Default()

    init {
        baseConfig = { this }
    }

    fun create(context: Context): QueueCmpAdapter {
        return overrideFactory.create(context).configure()
    }

    interface QueueFactory {
        /**
         * Default overrides create itself. Without that override, this default would call
         * Default().create again and recurse without end.
         */
        fun create(context: Context): QueueCmpAdapter = Default().create(context)

        class Default : QueueFactory {
            override fun create(context: Context): QueueCmpAdapter {
                return QueueViewImp(context)
            }
        }
    }
}
