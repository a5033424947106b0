package com.ixrerex.defaultui.view.scan.animationhandler.base

/**
 * Every hook has a default, so implementers override only what they need. By default the animation
 * plays at once and never cancels the running set.
 */
interface AnimationLifecycle {
    /**
     * Check if this animation should be played or not
     * @return false to prevent animation from playing
     */
    fun shouldPlay(): Boolean {
        return true
    }

    /**
     * Whether this animation should cancel the current set running on the animation handler
     */
    fun getCancelCurrent(): Boolean {
        return false
    }

    /**
     * Configure this animations starting delay
     */
    fun getStartDelay(): Long {
        return 0L
    }

    /**
     * Called before the animation is started
     */
    fun onPrepare() {
    }

    /**
     * Called when the animation starts
     */
    fun onStart() {
    }

    /**
     * Called on an intermediate step of the animation
     */
    fun onIntermediate(step: Int) {
    }

    /**
     * Called when the animation finished
     */
    fun onEnd() {
    }
}
