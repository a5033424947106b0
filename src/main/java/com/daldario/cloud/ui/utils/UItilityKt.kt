/*
 * Top-level Android UI helpers: they style TextViews and place compound drawables, fetch
 * activity-scoped ViewModels, and start or stop drawable animations. They also rotate bitmaps by
 * EXIF orientation, route link taps in spanned text to a callback, format sizes and locales, and
 * pick attachment icons by file type. Others read bytes, size or name from a Uri, and convert
 * string-keyed maps to TranslationsKeys. The functions are independent except that
 * getCustomizeLinkMovementMethod depends on the private getClickedUrl to turn a touch point into a
 * URLSpan. The Uri readers return null instead of throwing when data cannot be read.
 */
package com.daldario.cloud.ui.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.media.ExifInterface
import android.os.Build
import android.provider.OpenableColumns
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.format.Formatter
import android.text.method.LinkMovementMethod
import android.text.style.LocaleSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.daldario.cloud.core.utils.UrlActionSpan
import com.daldario.cloud.core.utils.getDrawableResource
import com.daldario.cloud.integration.messenger.attachment.FileType
import com.daldario.cloud.integration.messenger.translations.TranslationsKeys
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Locale

@Deprecated(message = "Will be removed in a future release")
val ConstraintEndCompat: Int = 7

@Deprecated(message = "Will be removed in a future release")
val ConstraintStartCompat: Int = 6

@Deprecated(message = "Will be removed in a future release")
fun TextView.setStyleConfig(styleConfig: StyleConfig, defaultStyle :StyleConfig =  StyleConfig.empty()) {
    // Each attribute falls back to defaultStyle on its own: size null in styleConfig but 14 in
    // defaultStyle gives 14sp, while color can still come from styleConfig.
    val textSize = styleConfig.size ?: defaultStyle.size
    // -1 marks an unset text size
    if (textSize != null && textSize != -1) {
        // The size is read as scaled pixels, so it follows the user's font-scale setting.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
    }

    val textColor = styleConfig.color ?:  defaultStyle.color
    // -666 marks an unset text color
    if (textColor != null && textColor != -666) {
        setTextColor(textColor)
    }

    // When both configs lack a font, the current typeface stays unchanged.
    val typeface = styleConfig.font ?: defaultStyle.font
    if (typeface != null) {
        setTypeface(typeface)
    }
}

@Deprecated(message = "Will be removed in a future release")
fun TextView.placeDrawable(drawable: Drawable?, drawablePosition: Int) {
    // The index follows setCompoundDrawables order (0 left, 1 top, 2 right, 3 bottom), and the
    // other three slots are cleared; an index outside 0..3 throws ArrayIndexOutOfBoundsException.
    val compoundDrawables = arrayOf<Drawable?>(null, null, null, null)
    compoundDrawables[drawablePosition] = drawable
    // setCompoundDrawables uses the drawable's existing bounds, so the caller must have set them
    // for it to be visible.
    setCompoundDrawables(
        compoundDrawables[0],
        compoundDrawables[1],
        compoundDrawables[2],
        compoundDrawables[3]
    )
}

@Deprecated(message = "Will be removed in a future release")
fun TextView?.clearCompoundDrawables(){

    // A null receiver makes this a no-op.
    this?.let {
        this.setCompoundDrawablePadding(0)
        this.setCompoundDrawables(null,null,null, null)
    }
}

@Deprecated(message = "Will be removed in a future release")
@Suppress("UNCHECKED_CAST")
fun <T : ViewModel> getViewModel(activity: FragmentActivity?,classType: Class<T>) : T?{
    // The ViewModel is scoped to the activity, so every caller using the same activity and class
    // gets the same instance; a null activity gives null.
    return activity?.let { ViewModelProviders.of(it).get(classType) }
}

@Deprecated(message = "Will be removed in a future release")
fun <T : ViewModel> getViewModel(fragment: Fragment, classType: Class<T>) : T? {
    // Going through the host activity lets fragments of one activity share the ViewModel; a
    // detached fragment has no activity and gets null.
    return getViewModel(fragment.activity, classType)
}

@Deprecated(message = "Will be removed in a future release")
fun View.removeViewFromParent(){
    (parent as? ViewGroup)?.removeView(this)
}

@Suppress("DEPRECATION")
@Deprecated(message = "Will be removed in a future release")
fun Drawable?.animate(
    start: Boolean
) {
    // A StateListDrawable is resolved through its currently shown drawable, recursively; null and
    // non-animatable drawables are ignored.
    when (this) {
        is StateListDrawable -> this
            .current?.animate(start)
        is AnimationDrawable -> if(start) start() else stop()
        is AnimatedVectorDrawable ->  if(start) start() else stop()
        is AnimatedVectorDrawableCompat -> if (start) start() else stop()
        else -> return
    }
}

internal fun Bitmap.fixRotation(imageData: ByteArray): Bitmap {
    var received: Bitmap = this
    val inStream = ByteArrayInputStream(imageData)
    val exif = ExifInterface(inStream)
    // A missing orientation tag reads as normal, and flip or transpose values also map to 0, so
    // the receiver is returned unrotated.
    val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    val orientationRadius = when(orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
    if (orientationRadius != 0) {
        val matrix = Matrix()
        matrix.postRotate(orientationRadius.toFloat())
        // Rotating by 90 or 270 swaps dimensions, e.g. 400x300 becomes 300x400; filtering smooths
        // the resampled pixels.
        received = Bitmap.createBitmap(received, 0, 0, received.width, received.height, matrix, true)
    }
    return received
}

@Deprecated(message = "Will be removed in a future release")
fun Spanned.linkUrlAction(onLinkPress: ((String) -> Unit)?): Int {
    // The result counts the UrlActionSpans that got a listener, e.g. text with two such spans
    // returns 2; with a null onLinkPress the listeners are still set but do nothing.
    val spans = getSpans(0, length, UrlActionSpan::class.java)
    // Iterate over spans and make them react
    return spans.indices.map { index ->
        (spans[index] as UrlActionSpan).setOnURLClicked {
            onLinkPress?.invoke(it)
        }
    }.size
}

@Deprecated(message = "Will be removed in a future release")
fun containURLs(spannable: Spannable): Boolean {
    // The whole text is searched, so a single URLSpan anywhere makes this true.
    val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
    return spans.isNotEmpty()
}

@Deprecated(message = "Will be removed in a future release")
fun getCustomizeLinkMovementMethod(onLinkPress: ((String) -> Unit)?): LinkMovementMethod {

    return object : LinkMovementMethod() {

        override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {

            var handled = false

            // Only finger-up triggers the callback; other actions, and an up outside any link, go
            // to the default handling.
            if (event.action == MotionEvent.ACTION_UP) {
                val url = getClickedUrl(widget, buffer, event)
                if (url != null) {
                    handled = true
                    onLinkPress?.invoke(url)
                }
            }

            // Once a link is handled, the default link handling is skipped for that event.
            return if (handled) true else super.onTouchEvent(widget, buffer, event)

        }
    }

}

private fun getClickedUrl(widget: TextView, buffer: Spannable, event: MotionEvent): String? {
    // Touch coordinates are moved into layout space. Example: touch (120, 50), padding left 16 and
    // top 8, scroll (0, 30) gives (104, 72).
    var x = event.x.toInt()
    var y = event.y.toInt()

    x -= widget.totalPaddingLeft
    y -= widget.totalPaddingTop

    x += widget.scrollX
    y += widget.scrollY

    val layout = widget.layout
    // The vertical position picks the text line, and the horizontal one picks the character offset
    // within it.
    val line = layout.getLineForVertical(y)
    val off = layout.getOffsetForHorizontal(line, x.toFloat())

    // A zero-width range returns the spans covering that offset; the first one's URL is used, and
    // none gives null.
    val link = buffer.getSpans(off, off, URLSpan::class.java)
    return link.firstOrNull()?.url ?: null
}

@Deprecated(message = "Will be removed in a future release")
fun fileSizeToString(context: Context, fileSizeBytes: Long): String  {
    // Units and decimals are chosen by magnitude and the context's locale.
    return Formatter.formatFileSize(context, fileSizeBytes)
}

@Deprecated(message = "Will be removed in a future release")
fun getDeviceLanguage() : Locale {
    // API 24 and later return the first locale of the list; older versions read the single locale
    // field. System resources reflect the device setting, not app overrides.
    val deviceLocales = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Resources.getSystem().configuration.locales.get(0)
    }else{
        Resources.getSystem().configuration.locale
    }
    return deviceLocales
}

internal fun CharSequence?.toLocalizedSpannable(locale: Locale?): SpannableString? {
    return this?.let {
        SpannableString(it).apply {
            // The span covers the whole text, so it all renders with the given locale; a null
            // receiver gives null.
            setSpan(LocaleSpan(locale), 0, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}

fun getFileTypeIcon(fileType: FileType, context: Context): Drawable? {
    // The exhaustive when means a new FileType entry must be mapped here before this compiles.
    return context.getDrawableResource(when (fileType) {
        FileType.IMAGE -> R.drawable.file_attachment_icon_image
        FileType.AUDIO -> R.drawable.file_attachment_icon_audio
        FileType.VIDEO -> R.drawable.file_attachment_icon_video
        FileType.DOCUMENT -> R.drawable.file_attachment_icon_document
        FileType.PDF -> R.drawable.file_attachment_icon_pdf
        FileType.OTHER -> R.drawable.file_attachment_icon_other
    })
}

fun getFileTypeGrayIcon(fileType: FileType, context: Context): Drawable? {
    return context.getDrawableResource(when (fileType) {
        FileType.IMAGE -> R.drawable.file_attachment_icon_image_gray
        FileType.AUDIO -> R.drawable.file_attachment_icon_audio_gray
        FileType.VIDEO -> R.drawable.file_attachment_icon_video_gray
        // Unlike the colored set, documents share the gray icon of other files.
        FileType.DOCUMENT, FileType.OTHER -> R.drawable.file_attachment_icon_other_gray
        FileType.PDF -> R.drawable.file_attachment_icon_pdf_gray
    })
}

fun android.net.Uri.getByteArray(context: Context?): ByteArray? {
    return try {
        // The whole stream is read into memory and closed by use; a null context or stream gives
        // null, and any exception is logged and gives null.
        context?.contentResolver?.openInputStream(this)?.use { inputStream ->
            inputStream.readBytes()
        }
    } catch (e: Exception) {
        android.util.Log.e("Uri", "Failed to get byte array from Uri", e)
        null
    }
}

fun android.net.Uri.getFileSize(context: Context?): Long? {
    return try {
        // For file URIs a missing or null path gives length 0, not null; content URIs give null
        // when the size column is missing or the cursor is empty; other schemes give null.
        when (scheme) {
            "file" -> File(path ?: "").length()
            "content" -> {
                context?.contentResolver?.query(this, null, null, null, null)?.use { cursor ->
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex != -1 && cursor.moveToFirst()) {
                        cursor.getLong(sizeIndex)
                    } else null
                }
            }
            else -> null
        }
    } catch (e: Exception) {
        android.util.Log.e("Uri", "Failed to get size from Uri", e)
        null
    }
}

fun android.net.Uri.getFileName(context: Context?): String? {
    // The provider's display name is preferred; otherwise the last path segment is used, e.g. path
    // /docs/report.pdf gives report.pdf.
    var result: String? = null
    if (scheme == "content") {
        context?.contentResolver?.query(this, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (nameIndex != -1 && cursor.moveToFirst()) {
                result = cursor.getString(nameIndex)
            }
        }
    }
    if (result == null) {
        result = path?.substringAfterLast("/")
    }
    return result
}

/**
 * Keys match enum constants by exact, case-sensitive name; values are copied unchanged.
 */
@Suppress("SpreadOperator")
internal fun Map<String, String>.toTranslationKeyMap(): Map<TranslationsKeys, String> {
    // Enum valueOf throws IllegalArgumentException for a key that matches no TranslationsKeys
    // entry; such a key is skipped.
    return mapNotNull { (key, value) ->
        (try { TranslationsKeys.valueOf(key) } catch (e: IllegalArgumentException) { return@mapNotNull null }) to (value ?: return@mapNotNull null)
    }.toMap()
}
