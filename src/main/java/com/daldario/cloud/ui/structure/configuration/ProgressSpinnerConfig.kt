/*
 * Deprecated spinner styling read through BasicUIAdapter: an optional background drawable and an
 * optional spinner color, both null until assigned.
 */
package com.daldario.cloud.ui.structure.configuration

import android.graphics.drawable.Drawable

import com.daldario.cloud.ui.views.adapters.BasicUIAdapter

@Deprecated("Will be removed in future release")
class ProgressSpinnerConfig : BasicUIAdapter {
	override var uiBackground: Drawable? = null
	var spinnerColor: Int? = null
}
