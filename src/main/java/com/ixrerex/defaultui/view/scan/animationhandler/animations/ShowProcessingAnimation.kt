/*
 * Runs the processing stage of the scan animation on views shared through a ViewStore. prepare()
 * builds the animated circle drawable, stores it in the ViewStore and shows it in the animation
 * icon, returning an empty AnimatorSet that starts the drawable when the set starts; start() then
 * swaps the plus icon for the animation icon and scrim.
 */
package com.ixrerex.defaultui.view.scan.animationhandler.animations

import android.animation.Animator
import android.animation.AnimatorSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.ixrerex.core.views.CameraScanView
import com.ixrerex.defaultui.R
import com.ixrerex.defaultui.view.scan.animationhandler.base.AnimationLifecycle
import com.ixrerex.defaultui.view.scan.animationhandler.viewstores.ViewStore
import com.ixrerex.defaultui.view.scan.animationhandler.viewstores.fadeAndScaleTo

internal open class ShowProcessingAnimation(
    viewStore: ViewStore,
    animationLifecycle: AnimationLifecycle
) : AnimationBase<ViewStore>(viewStore, animationLifecycle) {

    /**
     * One instance, registered on every drawable that prepare() creates.
     */
    private val animatedDrawableCallback = AnimatedDrawableCallback(viewStore)

    /**
     * Copied onto the scan view's extraction flag in start(), so set it before start() runs.
     */
    var enableExtraction: Boolean = false

    override fun prepare(): Animator? {
        super.prepare()

        viewStore.let { vs ->
            vs.animatedDrawable = vs.context?.let { AnimatedVectorDrawableCompat.create(it, R.drawable.ixrerex_ic_circle_animated) }

            vs.animatedDrawable?.registerAnimationCallback(animatedDrawableCallback)

            vs.animationIcon?.setImageDrawable(vs.animatedDrawable)
        }

        // Has no child animators; it serves only to start the drawable when the set starts.
        return AnimatorSet().apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    viewStore.animatedDrawable?.start()
                }

                override fun onAnimationEnd(animation: Animator) {}

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
        }
    }

    override fun start() {
        super.start()

        viewStore.let {
            it.scanView?.extraction = enableExtraction

            // Hidden at once, with no fade, while the other views animate.
            it.processingIndicator?.alpha = 0f

            it.plusIcon?.fadeAndScaleTo(View.INVISIBLE)

            it.animationIcon?.fadeAndScaleTo(View.VISIBLE)

            it.animationScrim?.fadeAndScaleTo(View.VISIBLE)
        }
    }
}
