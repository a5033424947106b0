/*
 * Deprecated system message styling whose copy constructor and clone produce a copy with its own
 * background drawable and its own StyleConfig instance.
 */
package com.daldario.cloud.ui.structure.configuration

import android.graphics.drawable.Drawable

import com.daldario.cloud.ui.views.adapters.BasicUIAdapter

@Deprecated("Will be removed in future release")
class SystemMessageConfig() : BasicUIAdapter, Cloneable {

	override var uiBackground: Drawable? = null
	var adaptSelectableText = true
	var styleConfig: StyleConfig? = null
	var alignment: Int? = null

	constructor(systemMessageConfig: SystemMessageConfig) : this() {
		// The drawable is rebuilt from its constant state with the source's color filter. Without
		// a constant state, the copy gets no background.
		uiBackground = systemMessageConfig.uiBackground?.constantState?.newDrawable()
			?.also { drawable -> drawable.colorFilter = systemMessageConfig.uiBackground?.colorFilter }
		styleConfig = systemMessageConfig.styleConfig?.let {
			StyleConfig(it.size, it.color, it.font)
		}
		alignment = systemMessageConfig.alignment
		adaptSelectableText = systemMessageConfig.adaptSelectableText
	}

	public override fun clone(): Any {
		return SystemMessageConfig(this)
	}
}
