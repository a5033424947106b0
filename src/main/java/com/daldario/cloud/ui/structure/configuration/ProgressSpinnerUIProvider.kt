/*
 * Deprecated provider that builds progress spinner views through a replaceable factory. The
 * factory interface's default create makes a ProgressSpinnerView, and the provider's default
 * factory then assigns the provider's progressSpinnerConfig as the view's uiConfig.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context

import com.daldario.cloud.ui.views.ProgressSpinnerView
import com.daldario.cloud.ui.views.ProgressSpinnerViewProvider

@Deprecated("Will be removed in future release")
class ProgressSpinnerUIProvider : UIProvider<ProgressSpinnerUIProvider.ProgressSpinnerUIProviderFactory, Unit, Unit>() {

	val progressSpinnerConfig = ProgressSpinnerConfig()
	/**
	 * Every view built here gets the same config instance. A replacement factory skips this
	 * assignment unless it repeats it.
	 */
	override var overrideFactory: ProgressSpinnerUIProviderFactory = object : ProgressSpinnerUIProviderFactory {
		override fun create(context: Context): ProgressSpinnerViewProvider {
			return super.create(context)
				.apply {
					uiConfig = progressSpinnerConfig
				}
		}
	}

	interface ProgressSpinnerUIProviderFactory {
		fun create(context: Context): ProgressSpinnerViewProvider {
			return ProgressSpinnerView(context)
		}
	}
}
