/*
 * Wraps a RenderState, forwarding frame fitting and offset changes to it and exposing its offsets.
 */
package com.jallelor.sdk.curve

import android.graphics.Rect
import android.util.Size
import com.jallelor.sdk.render.RenderState

class ViewTransform : BaseComponent() {

    private val renderer = RenderState()

    fun fitToFrame(rect: Rect, size: Size) { renderer.fitToFrame(rect, size) }

    /**
     * Writes the renderer's values as they stand at call time, so call fitToFrame or setOffset
     * first; position only shapes the four keys.
     */
    fun setScale(position: Int) {
        putFloat(keyFor(position, "scaleX"), renderer.scaleX)
        putFloat(keyFor(position, "scaleY"), renderer.scaleY)
        putFloat(keyFor(position, "offsetX"), renderer.offsetX)
        putFloat(keyFor(position, "offsetY"), renderer.offsetY)
    }

    fun getOffsetX(): Float {
        return renderer.offsetX
    }

    fun getOffsetY(): Float {
        return renderer.offsetY
    }

    fun setOffset(x: Int, y: Int) {
        renderer.setOffset(x, y)
    }

    companion object
}
