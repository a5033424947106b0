/*
 * Collects stateless top-level helpers that the app calls directly: keyboard hiding with an
 * accessibility follow-up, toasts and snackbars, view-tree searches, bitmap composition, pixel and
 * color conversions, calendar-day arithmetic, resource lookups from "R.type.name" strings, Parcel
 * null markers, main-thread dispatch, reflection and local broadcasts. The name-based resource
 * path runs toResourceNameNType, then getResourceIdentifier, then getResource, getStringResource
 * or getDrawableResource, and each treats identifier 0 as "not found". getDaysBetween builds on
 * getDayStart. writeNullable and readNullable share an int marker, so each write must be read back
 * in the same order. registerCast returns the receiver that unregisterCast later needs.
 */
package com.daldario.cloud.core.utils

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Looper
import android.os.Parcel
import android.text.Spanned
import android.text.SpannedString
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.snackbar.Snackbar
import java.lang.ref.Reference
import java.lang.ref.SoftReference
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@JvmField
@Deprecated("Will be removed in a future release")
val CharsetsCompat_UTF_8: Charset = StandardCharsets.UTF_8

@JvmField
@Deprecated("Will be removed in a future release")
val CharsetsCompat_US_ASCII: Charset = StandardCharsets.US_ASCII

@Deprecated("Will be removed in a future release")
fun Context?.hideKeyboard(view: View?) {
    // The call uses let rather than ?.let, so a null context passes null into the when, which
    // falls through to the else branch and does nothing.
    this?.getSystemService(Activity.INPUT_METHOD_SERVICE).let { imManager ->
        when (imManager) {
            is InputMethodManager -> {
                (
                        if (view == null || view.windowToken == null) {
                            (this as? Activity)?.window?.decorView?.windowToken
                        } else {
                            view.windowToken
                        })
                    .let { imManager.hideSoftInputFromWindow(it, 0) }
            }
            else -> {
                // skip hiding because no input method manager is available
            }
        }
    }
    // Once the keyboard is handled, a focus-cleared accessibility event is sent, but only for a
    // non-null context; sendAccessibilityEvent drops it when accessibility is off.
    this?.let {
        it.sendAccessibilityEvent(
            it.obtainAccessibilityEvent(
                AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED
            )
        )
    }
}

@Deprecated("Will be removed in a future release")
fun Context.obtainAccessibilityEvent(eventType: Int, eventText: String? = null): AccessibilityEvent {
    return AccessibilityEvent.obtain().also {
        it.eventType = eventType
        // The class name is read from the event object itself, so it is always
        // AccessibilityEvent's class name, not the caller's.
        it.className = it::class.java.name
        it.packageName = packageName
        eventText?.let { text -> it.text.add(text) }
    }
}

@Deprecated("Will be removed in a future release")
fun Context.sendAccessibilityEvent(event: AccessibilityEvent) {
    (getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager).also {
        // AccessibilityManager throws IllegalStateException when asked to send while disabled, so
        // the enabled check must stay ahead of the send.
        if (it.isEnabled) {
            it.sendAccessibilityEvent(event)
        }
    }
}

/**
 * A null context gives false, and so does any orientation other than portrait, including an
 * undefined one.
 */
@Deprecated("Will be removed in a future release")
fun Context?.isPortraitMode()
        = this?.resources?.configuration?.orientation == Configuration.ORIENTATION_PORTRAIT

@JvmOverloads
@Deprecated("Will be removed in a future release")
fun toast(context: Context, string: String, timeout: Int = Toast.LENGTH_LONG, background: Drawable? = null) {
    // The background is applied only when the toast exposes a view; otherwise the toast is shown
    // with its default look.
    Toast.makeText(context, string, timeout).also { toaster ->
        background?.let { backgroundDrawable ->
            toaster.view?.let { toasterView ->
                toasterView.background = backgroundDrawable
            }
        }
        toaster.show()
    }
}

@JvmOverloads
@Deprecated("Will be removed in a future release")
fun View.snack(
    text: String,
    timeout: Int = Snackbar.LENGTH_LONG,
    anchorId: Int = View.NO_ID,
    anchorGravity: Int = Gravity.CENTER,
    margins: IntArray = intArrayOf(),
    backgroundColor: Int = -1,
    disableSwipes: Boolean = true
) = Snackbar.make(this, text, timeout).apply {
    // An anchor is applied only under CoordinatorLayout params, and only when a real id is given.
    // Under FrameLayout params the bar is forced to the bottom with wrap-content height. Any other
    // params are left alone.
    if (view.layoutParams is CoordinatorLayout.LayoutParams) {
        if (anchorId != View.NO_ID) {
            (view.layoutParams as CoordinatorLayout.LayoutParams).anchorId = anchorId
            (view.layoutParams as CoordinatorLayout.LayoutParams).anchorGravity = anchorGravity
        }
    } else {
        (view.layoutParams as? FrameLayout.LayoutParams)?.apply {
            gravity = Gravity.BOTTOM
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
    // Needs at least four entries, in left, top, right, bottom order. Fewer entries leave the
    // margins untouched. These margins are set on the snackbar's own view.
    if (margins.size >= 4) {
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            setMargins(
                margins[0],
                margins[1],
                margins[2],
                margins[3]
            )
        }
    }
    // -1 means "keep the default background"
    if (backgroundColor != -1) {
        view.setBackgroundColor(backgroundColor)
    }
    if (disableSwipes) {
        // The listener removes itself on the first pre-draw, so it runs once. It then clears the
        // CoordinatorLayout behavior that carries swipe-to-dismiss. If no method named setBehavior
        // exists, first throws NoSuchElementException.
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                view.viewTreeObserver.removeOnPreDrawListener(this)
                (view.layoutParams as? CoordinatorLayout.LayoutParams)?.apply {
                    // Set by name: this build's Kotlin cannot read the nested Behavior type of the unpacked AAR.
                    javaClass.methods.first { it.name == "setBehavior" }.invoke(this, null)
                }
                // Returning true lets the pending draw go ahead.
                return true
            }
        })
    }
    // show is called inside apply, so the function returns a Snackbar that is already showing.
    show()
}

@Deprecated("Will be removed in a future release")
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    // The group supplies both the inflater context and the parent. With attachToRoot false, the
    // new view gets the parent's layout params but is not added to it.
    return this.inflate(layoutRes, this, attachToRoot)
}

@Deprecated("Will be removed in a future release")
fun View.inflate(layoutRes: Int, root: ViewGroup?, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutRes, root, attachToRoot)

@JvmOverloads
@Deprecated("Will be removed in a future release")
fun View.visibility(visible: Boolean, hideState: Int = View.GONE) {
    // hideState is assigned as given, so callers can pass View.INVISIBLE to keep the view's space.
    visibility = if (visible) View.VISIBLE else hideState
}

@Deprecated("Will be removed in a future release")
fun <T : View> View.findOptionalIncSelf(id: Int): T? {
    return when {
        // The search is depth-first pre-order: the view itself first, then children in index
        // order, returning the first match.
        this.id == id -> this as? T?
        this is ViewGroup ->
            this.children().firstNotNullOfOrNull {
                it.findOptionalIncSelf<T>(id)
            }
        else -> null
    }
}

@Deprecated("Will be removed in a future release")
fun <T : View> View.findFirstOfType(type: Class<T>): T? {
    return when {
        // isInstance checks the runtime class, so subclasses of type also match.
        type.isInstance(this) -> this as T?
        this is ViewGroup ->
            this.children().firstNotNullOfOrNull {
                it.findFirstOfType(type)
            }
        else -> null
    }
}

/*
 Draws the drawable centered over a rounded-corner copy of the background bitmap.
 */
@Deprecated("Will be removed in a future release")
fun bitmapOverlay(backBpm: Bitmap, frontBpm: Drawable?): Bitmap {
    // A null drawable returns the same backBpm instance, not a copy.
    frontBpm?.let { drawable ->
        val bmpOverlay = Bitmap.createBitmap(backBpm.width, backBpm.height, backBpm.config!!)
        val overlayBpm = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(overlayBpm)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)
        val canvasOverlay = Canvas(bmpOverlay)
        // These offsets centre the overlay. For example, a 200x100 background with a 50x50
        // drawable gives left 75 and top 25. A larger drawable gives negative offsets and is
        // clipped.
        val left = (canvasOverlay.width - overlayBpm.width) / 2f
        val top = (canvasOverlay.height - overlayBpm.height) / 2f

        // The clamped shader paints the background at 1:1 inside the rounded rect, so pixels
        // outside the 24-pixel corners stay transparent in the new bitmap.
        val bitmapShader = BitmapShader(backBpm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val paint = Paint().apply {
            isAntiAlias = true
            shader = bitmapShader
        }
        canvasOverlay.drawRoundRect(
            RectF(0f, 0f, bmpOverlay.width.toFloat(), bmpOverlay.height.toFloat()),
            24f,
            24f,
            paint)
        // A null paint draws the overlay pixels as they are.
        canvasOverlay.drawBitmap(overlayBpm, left, top, null)

        return bmpOverlay
    }

    return backBpm
}

@Deprecated("Will be removed in a future release")
val Int.dp: Int get() = (this / Resources.getSystem().displayMetrics.density).toInt()

@Deprecated("Will be removed in a future release")
val Int.px: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()

@Deprecated("Will be removed in a future release")
val String.intColor: Int get() = Color.parseColor(this)

@Deprecated("Will be removed in a future release")
val Int.contrastColor: Int get() = (Color.red(this) * 0.299 + (Color.green(this) * 0.587 + Color.blue(this) * 0.114))
    .let {
        if (it > 127) 0xFF3E3E3E.toInt() else 0xFFFEFEFE.toInt()
    }

@Deprecated("Will be removed in a future release")
val String.contrastHexColor: String
    get() = Color.parseColor(this)
        .contrastColor
        .let {
            // toHexString of a negative ARGB int gives eight lowercase digits including alpha,
            // such as "#ff3e3e3e".
            Integer.toHexString(it)
        }
        .let {
            "#$it"
        }

@Deprecated("Will be removed in a future release")
fun <T> T.weakRef(): WeakReference<T> = WeakReference(this)

@Deprecated("Will be removed in a future release")
fun <T> T.softRef(): SoftReference<T> = SoftReference(this)

/**
 * ifNotNull
 *
 * Runs [block] only when the receiver is not null.
 */
@Deprecated("Will be removed in a future release")
fun Any?.ifNotNull(block: () -> Unit) {
    // The block is not given the receiver, so callers must capture it themselves.
    if (this != null) { block() }
}

/*
 This is a simple helper function to create a Spanned String
 */
@Deprecated("Will be removed in a future release")
fun String.toSpanned(): Spanned
        = SpannedString(this)

@Deprecated("Will be removed in a future release")
val SystemLineSeparator: String? = System.lineSeparator()

@Deprecated("Will be removed in a future release")
fun String.endsWithNewLine()
        = this.endsWith(SystemLineSeparator ?: "\n")

@Deprecated("Will be removed in a future release")
fun Context.getTypeface(fontPath: String): Typeface {
    return try {
        // createFromAsset throws a RuntimeException for a missing or unreadable asset. Falling
        // back to Typeface.DEFAULT means callers cannot tell a failure from success.
        Typeface.createFromAsset(assets, fontPath)
    } catch (throwable: RuntimeException) {
        Typeface.DEFAULT
    }
}

@Deprecated("Will be removed in a future release")
fun Long.toDateFormat(pattern: String, locale: Locale = Locale.getDefault()): String
        = SimpleDateFormat(pattern, locale)
    .format(this)

fun Long.toSpokenTimeFormat(): String
        = this.toDateFormat("h:mm a", Locale.getDefault()).format(this)

@Deprecated("Will be removed in a future release")
fun getDaysBetween(newerTime: Long, olderTime: Long): Long
        = Math.round(
    (getDayStart(newerTime) - getDayStart(olderTime)) / TimeUnit.DAYS.toMillis(1).toDouble()
)

@Deprecated("Will be removed in a future release")
fun isSameDay(date1: Long, date2: Long): Boolean
        = Calendar.getInstance().also { it.timeInMillis = date1 }
    .let { calendar1 ->
        Calendar.getInstance().also { it.timeInMillis = date2 }
            .let {
                calendar1.get(Calendar.YEAR) == it.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == it.get(Calendar.DAY_OF_YEAR)
            }
    }

@Deprecated("Will be removed in a future release")
fun getDayStart(dateTime: Long): Long
        = Calendar.getInstance().apply {
    // Sets the time to 00:00:00.000 in the default time zone and locale calendar.
    timeInMillis = dateTime
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

// "R.drawable.test_resource" -> Pair("test_resource", "drawable")
@Deprecated("Will be removed in a future release")
fun String.toResourceNameNType(): Pair<String, String>? {
    // The first chunk is ignored. "R.drawable.a.b" gives ("a.b", "drawable"), while
    // "drawable.icon" has only two chunks and gives null.
    val nameChunks = this.split(".")
    return if (nameChunks.size < 3) {
        null
    } else {
        Pair(nameChunks.subList(2, nameChunks.size).joinToString("."), nameChunks[1])
    }
}

@Deprecated("Will be removed in a future release")
fun Context.getStringResource(resourceName: String): CharSequence?
        = com.daldario.cloud.core.utils.getResource(this, resourceName)
    ?.let { it.string }

@Deprecated("Will be removed in a future release")
fun Context.getStringResource(resourceName: String, vararg formatArgs: String): String?
        = com.daldario.cloud.core.utils.getResourceIdentifier(this, resourceName)
    .let {
        // getIdentifier returns 0 when nothing matches, which maps to null here instead of an
        // exception.
        if (it == 0) {
            null
        } else {
            resources.getString(it, *formatArgs)
        }
    }

@Deprecated("Will be removed in a future release")
fun Context.getColorResource(resId: Int): Int?
        = try {
    // ContextCompat.getColor throws NotFoundException for an unknown id; it is logged and null is
    // returned.
    ContextCompat.getColor(this, resId)
}catch (notFound: Resources.NotFoundException){
    Log.e("utilityMethods", "!!! Context.getColorResource: color resource not found")
    null
}

@Deprecated("Will be removed in a future release")
fun Context.getDrawableResource(resId: Int): Drawable?
        = try {
    ContextCompat.getDrawable(this, resId)
}catch (notFound: Resources.NotFoundException){
    Log.e("utilityMethods", "!!! Context.getDrawableResource: drawable resource not found")
    null
}

@Deprecated("Will be removed in a future release")
fun Context.getDrawableResource(resourceName: String?): Drawable? {
    // A null name or an identifier of 0 both give null, with no log.
    return resourceName
        ?.let {
            com.daldario.cloud.core.utils.getResourceIdentifier(this, it)
        }
        ?.let {
            if (it != 0) {
                getDrawableResource(it)
            } else {
                null
            }
        }
}

@Deprecated("Will be removed in a future release")
fun getResource(context: Context, resourceName: String): TypedValue?
        = com.daldario.cloud.core.utils.getResourceIdentifier(context, resourceName)
    .let {
        if (it != 0) {
            // resolveRefs true follows resource references down to the final value.
            TypedValue()
                .also { typedValue ->
                    context.resources.getValue(it, typedValue, true)
                }
        } else {
            null
        }
    }

// "R.drawable.test_resource" -> identifier of the "test_resource" drawable, or 0
@Deprecated("Will be removed in a future release")
fun getResourceIdentifier(context: Context, resourceName: String) =
        resourceName.toResourceNameNType()?.let {
            // The lookup searches only the app's own package, and any parse failure falls back to
            // 0.
            context.resources.getIdentifier(it.first, it.second, context.packageName)
        } ?: 0

@Deprecated("Will be removed in a future release")
fun Parcel.readSafeString() = readString() ?: ""

@Deprecated("Will be removed in a future release")
fun <T> Parcel.readNullable(reader: (Parcel) -> T) =
    if (readInt() != 0) {
        reader(this)
    }
    else {
        null
    }

@Deprecated("Will be removed in a future release")
fun <T> Parcel.writeNullable(value: T?, writer: (Parcel, T) -> Unit) {
    if (value != null) {
        this.writeInt(1)
        writer(this, value)
    } else {
        this.writeInt(0)
    }
}

@Deprecated("Will be removed in a future release")
/*
 Runs [run] right away when called on the main thread.
 Otherwise launches it in [coroutineScope], or in a new scope on [dispatcher]
 when no scope is passed, and runs it in the [dispatcher] context.
 */
fun <T> T.runMain(
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    coroutineScope: CoroutineScope? = null, run: (T) -> Unit)
{
    // On the main thread, run executes synchronously. Otherwise it is launched, and this function
    // returns before run executes.
    if (Thread.currentThread() == Looper.getMainLooper().thread) {
        run(this)
    } else {
        (coroutineScope ?: CoroutineScope(dispatcher)).launch {
            // withContext switches to dispatcher even when the given scope uses a different one.
            withContext(dispatcher) {
                run(this@runMain)
            }
        }
    }
}

@Deprecated("Will be removed in a future release")
fun <T> Any.getProperty(property: String): T? {
    // looks the field up in the class and its superclasses
    fun getField(name: String, c: Class<*>): Field? {
        return try {
            c.getDeclaredField(name)
        }
        catch (e: NoSuchFieldException) {
            c.superclass?.run { getField(name, this) }
        }
    }

    return getField(property, this::class.java)?.run {
        // isAccessible lets private fields be read. The cast to T is unchecked, so a wrong T fails
        // later where the caller uses the value.
        isAccessible = true
        get(this@getProperty) as T
    }
}

@Deprecated("Will be removed in a future release")
fun View.children(): List<View>
    = if(this is ViewGroup) 0.until(this.childCount).map { this.getChildAt(it) } else listOf()

@Deprecated("Will be removed in a future release")
fun <K, V> Map<K, V>?.getValueOrDefault(key: K, defValue: V): V
        = this
    ?.get(key)
    ?: defValue

@Deprecated("Will be removed in a future release")
fun <T> List<T>.activateForEach(action: (T) -> Unit)
        = forEach(action)

@Deprecated("Will be removed in a future release")
fun <T: Any> T.stringFields(): String
    = try {
        // Only fields declared on the runtime class are listed, not inherited ones. Each entry
        // carries a trailing space before the ", " separator, and any failure prints the stack
        // trace and yields "".
        this::class.java.declaredFields.joinToString {
            it.isAccessible = true
            "${it.name}: ${it.get(this)} "
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        ""
    }

@Deprecated("Will be removed in a future release")
fun String?.log(max: Int = 200): String = this?.take(max) ?: ""

@Deprecated("Will be removed in a future release")
fun <T> Reference<T>?.get(): T? = this?.get()

@Deprecated("Will be removed in a future release")
fun <T> T.jApply(block: (T) -> Unit): T? {
    // For a null receiver the block is never called and null is returned.
    return this?.also(block)
}

@Deprecated("Will be removed in a future release")
fun IOScope(job: Job = SupervisorJob(), dispatcher: CoroutineDispatcher = Dispatchers.IO)
        = CoroutineScope(job + dispatcher)

@Deprecated("Will be removed in a future release")
fun Context.broadcast(notification: String, data: Map<String, String>? = null) {
    // The notification string becomes the intent action, and each map entry becomes a string
    // extra.
    Intent(notification)
        .also { intent ->
            data?.forEach {
                intent.putExtra(it.key, it.value)
            }
        }
        .let {
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(it)
        }
}

@Deprecated("Will be removed in a future release")
fun Context.broadcastSync(notification: String) {
    Intent(notification).also {
        // sendBroadcastSync dispatches to matching receivers on the calling thread before it
        // returns.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(it)
    }
}

@Deprecated("Will be removed in a future release")
fun Context.unregisterCast(castReceiver: BroadcastReceiver) {
    // Pass the receiver returned by registerCast; it is removed only from the local manager.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(castReceiver)
}

@Deprecated("Will be removed in a future release")
fun Context.registerCast(
    onNotify: (Intent, Context) -> Unit,
    vararg notifications: String
): BroadcastReceiver {
    val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let { receivedIntent ->
                context?.takeIf {
                    // The action is checked against the list again even though the filter already
                    // restricts it, and a null context or intent is ignored.
                    notifications.contains(receivedIntent.action)
                }?.let { onNotify(receivedIntent, it) }
            }
        }
    }
    LocalBroadcastManager.getInstance(this).registerReceiver(
        receiver,
        IntentFilter()
            .apply {
                // Each notification adds one action. An empty vararg leaves the filter with no
                // actions, so it matches nothing.
                notifications.forEach(this::addAction)
            })
    // Keep this receiver and pass it to unregisterCast when done.
    return receiver
}

@Deprecated("Will be removed in a future release")
fun RelativeLayout.LayoutParams.removeRuleCompat(verb: Int) {
    removeRule(verb)
}

/**
 * Creates a new instance of the [MutableLazy] that uses the specified initialization function [initializer].
 */
@Deprecated("Will be removed in a future release")
public fun <T> lazyM(initializer: () -> T): MutableLazy<T> = MutableLazy(initializer)

@Deprecated(
    "Can throw java.lang.ClassCastException. Use checked cast or smart cast directly instead."
)
/**
 * Because T is erased, no check happens here. A wrong type surfaces as ClassCastException where
 * the caller uses the value, and null stays null.
 */
fun <T> Any?.getAs(): T? = this as T
