/*
 * The callback surface a handler calls to show or remove fragments and dialogs, send
 * notifications, update or remove named components, and start camera, document or media pickers.
 * showFragment and showDialog return false by default, and the fragment and component update or
 * remove methods do nothing by default. canDelegate, componentExist and the capture and pick
 * methods have no defaults, so every implementer must supply them.
 */
package com.daldario.cloud.ui.structure.handlers

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.daldario.cloud.core.utils.Notification

@Deprecated("Will be removed in future release")
interface ChatDelegate : ViewModelSupplier {
    val canDelegate: Boolean
    fun showFragment(fragment: Fragment, addToBackStack: Boolean = true, transitionAnimations: Array<Int>?=null) : Boolean {
        return false
    }
    fun removeFragment(fragment: Fragment) {
    }

    @Deprecated(
        "Use updateCmp and removeCmp with ComponentType.LoadingCmp instead",
        replaceWith = ReplaceWith(
            "updateCmp or removeCmp",
            "ComponentType.LoadingCmp"
        ))
    fun setWaiting(waiting: Boolean) {}
    fun notify(notification: Notification) {}
    fun showDialog(fragment: DialogFragment) : Boolean {
        return false
    }

    fun captureImageByCamera(imageTypes: Array<String>) : Boolean
    fun captureVideoByCamera(videoTypes: Array<String>) : Boolean
    fun pickDocument(fileTypes: Array<String>) : Boolean
    fun pickMedia(imageTypes: Array<String>, videoTypes: Array<String>) : Boolean
    fun updateCmp(cmpType: String, cmpData : Any?=null) {}

    fun removeCmp(cmpType: String, onlyHide : Boolean = true) {}
    fun componentExist(cmpType: String) : Boolean
}
