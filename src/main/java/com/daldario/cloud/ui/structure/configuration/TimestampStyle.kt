/*
 * Deprecated timestamp style that adds a time pattern and a locale to StyleConfig. The locale
 * passes through customizeLocale on every construction. Parcelling writes the time pattern, then
 * StyleConfig's fields, then the locale.
 */
package com.daldario.cloud.ui.structure.configuration

import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable

import java.util.Locale

@Deprecated("Will be removed in future release")
class TimestampStyle(
    timePattern: String? = null,
    size: Int? = null,
    color: Int? = null,
    font: Typeface? = null,
    locale: Locale? = null
) : StyleConfig(size, color, font), Parcelable {

    companion object {
        @JvmStatic
        fun empty(): TimestampStyle {
            return TimestampStyle()
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<TimestampStyle> {
            override fun createFromParcel(source: Parcel) = TimestampStyle(source)
            override fun newArray(size: Int): Array<TimestampStyle?> = arrayOfNulls(size)
        }

        /**
         * Only the exact tag hi-IN is replaced, by doi-Deva-IN. Any other locale is returned as
         * is, and null stays null. Applying this again to its own output changes nothing, so
         * reading a parcelled style back does not alter the locale.
         */
        private fun customizeLocale(locale: Locale?): Locale? {
            return locale?.let {
                when (it.toLanguageTag()) {
                    "hi-IN" -> Locale.forLanguageTag("doi-Deva-IN")
                    else -> it
                }
            }
        }
    }

    var timePattern = timePattern
    var locale = customizeLocale(locale)

    /**
     * Read order must follow writeToParcel: timePattern first, then the fields written by
     * StyleConfig, then locale.
     */
    constructor(source: Parcel) : this(
        source.readString(),
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Int::class.java.classLoader) as Int?,
        source.readValue(Typeface::class.java.classLoader) as Typeface?,
        source.readValue(Locale::class.java.classLoader) as Locale?
    )

    /**
     * The locale is not considered, so a style with only a locale set still counts as empty.
     */
    override fun isEmpty(): Boolean {
        return super.isEmpty() && timePattern == null
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(timePattern)
        super.writeToParcel(dest, flags)
        dest.writeValue(locale)
    }
}
