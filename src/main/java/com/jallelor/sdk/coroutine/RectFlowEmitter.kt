package com.jallelor.sdk.coroutine

import android.graphics.Rect
import com.jallelor.sdk.frame.overlay.model.FrameRects
import kotlinx.coroutines.CoroutineScope

/** Emits the host's four rectangles, wrapped in one `FrameRects`, on the host's frame flow. */
private class RectFlowEmitter(
    private val owner: FrameFlowHost,
    private val cropRect: Rect,
    private val previewRect: Rect,
    private val faceRect: Rect,
    private val guideRect: Rect,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Implementing the suspend function type lets this object be passed wherever a coroutine block
     * is expected.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The four rectangles go out as one value, so collectors receive them together.
        owner.frameFlow.emit(FrameRects(
            crop = cropRect,
            preview = previewRect,
            face = faceRect,
            guide = guideRect,
        ))
    }
}
