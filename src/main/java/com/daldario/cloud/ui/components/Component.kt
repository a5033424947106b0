/*
 * Helpers that run an action on every component in a map and attach a component to a ViewGroup.
 */
package com.daldario.cloud.ui.components

import android.view.View
import android.view.ViewGroup
import com.daldario.cloud.ui.views.ChatLinearLayout

@Deprecated("Will be removed in a future release")
inline fun Map<String, ChatComponent<*>>.forAll(action: (ChatComponent<*>) -> Unit) {
    for ((_, v) in this) {
        action(v)
    }
}

@Deprecated("Will be removed in a future release")
fun ViewGroup.addView(adapter: ChatComponent<*>?) {
    adapter?.apply {
        // A ChatLinearLayout takes the component itself; other groups add its view, which is
        // skipped when null.
        when (val me = this@addView) {
            is ChatLinearLayout -> me.addCmpView(this)
            else -> getView()?.let { me.addView(it) }
        }
    }
}
