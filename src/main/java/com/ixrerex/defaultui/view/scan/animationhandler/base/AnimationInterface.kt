/*
 * Declares the contract for an animation handler, which is set up with a container view and an
 * integer customization map and then plays or hands out animations looked up by class, cancels
 * running ones and is destroyed.
 */
package com.ixrerex.defaultui.view.scan.animationhandler.base

import android.view.View
import com.ixrerex.defaultui.view.scan.animationhandler.animations.AnimationBase

internal interface AnimationInterface {

    fun init(containerView: View, customization: Map<Int, Int>)

    /**
     * The default lifecycle is an empty anonymous AnimationLifecycle, and configure, when given,
     * receives the typed animation instance.
     */
    fun <T : AnimationBase<*>> playAnimation(clazz: Class<T>, animationLifecycle : AnimationLifecycle = object : AnimationLifecycle {}, configure: ((T) -> Unit)? = null)
    fun <T : AnimationBase<*>> getAnimation(clazz: Class<T>, animationLifecycle: AnimationLifecycle = object : AnimationLifecycle {}): T

    fun cancelCurrentAnimations()

    fun destroy()
}
