/*
 * Deprecated provider whose timestamp config starts enabled, with pattern hh:mm aa, size 10 and a
 * gray accent color resolved from the given context once at construction.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context

import androidx.core.content.ContextCompat

import com.daldario.cloud.ui.R

@Deprecated("Will be removed in future release")
class TimestampUIProvider(context: Context) : UIProvider<Unit, Unit, Unit>() {
	var uiConfig = TimestampConfig(
		true,
		TimestampStyle(
			"hh:mm aa",
			10,
			ContextCompat.getColor(context, R.color.colorAccentGray)
		)
	)
	override var overrideFactory: Unit = Unit
}
