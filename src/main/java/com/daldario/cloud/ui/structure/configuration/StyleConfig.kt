/*
 * Deprecated text style with optional size, color and typeface. It can merge another style into
 * itself and round-trip through a Parcel, except that the typeface is always read back as null.
 */
package com.daldario.cloud.ui.structure.configuration

import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable

import com.daldario.cloud.integration.core.configuration.Applyable

@Deprecated("Will be removed in future release")
open class StyleConfig @JvmOverloads constructor(
	var size: Int? = null,
	var color: Int? = null,
	var font: Typeface? = null
) : Parcelable, Applyable {

	companion object {
		@JvmStatic
		fun empty(): StyleConfig {
			return StyleConfig()
		}

		@JvmField
		val CREATOR: Parcelable.Creator<StyleConfig> = object : Parcelable.Creator<StyleConfig> {
			override fun createFromParcel(source: Parcel): StyleConfig {
				return StyleConfig(source)
			}

			override fun newArray(size: Int): Array<StyleConfig?> {
				return arrayOfNulls(size)
			}
		}
	}

	open fun isEmpty(): Boolean {
		return size == null && color == null && font == null
	}

	/**
	 * Only non-null fields of other overwrite this one, and anything that is not a StyleConfig is
	 * ignored. Merging (null, colorB, fontB) into (12, colorA, null) gives (12, colorB, fontB).
	 */
	override fun applyOther(other: Any?) {
		(other as? StyleConfig)?.run {
			color?.let { this@StyleConfig.color = it }
			font?.let { this@StyleConfig.font = it }
			size?.let { this@StyleConfig.size = it }
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	override fun writeToParcel(dest: Parcel, flags: Int) {
		with(dest) {
			writeValue(size)
			writeValue(color)
			writeValue(null) // a Typeface cannot be parcelled, so font is read back as null
		}
	}

	/**
	 * Reads size, color and font in the order writeToParcel writes them, and the third value is
	 * always null. Subclasses write their own fields before and after this block.
	 */
	constructor(source: Parcel) : this(
		source.readValue(Int::class.java.classLoader) as? Int,
		source.readValue(Int::class.java.classLoader) as? Int,
		source.readValue(Typeface::class.java.classLoader) as Typeface?
	)

}
