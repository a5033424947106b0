/*
 * Samples four fixed cubic Bezier curves once, at construction, and writes them with the sample
 * count through putInt and putFloats; setPointCount's argument only selects the keys.
 */
package com.jallelor.sdk.curve

import kotlin.math.pow

class EaseCurve : BaseComponent() {

    /**
     * Must stay declared above the sampled arrays: property initializers run in order, and if it
     * were still 0 when computeCurve ran, each curve would be empty.
     */
    private val pointCount = 99

    private val inputX = floatArrayOf(0.5F, 0.08667F, 0F, 0F)
    private val inputY = floatArrayOf(1F, 1F, 0.7925F, 0.525F)
    private val inputHandleX = floatArrayOf(0F, 0F, 0.18F, 0.5F)
    private val inputHandleY = floatArrayOf(0.525F, 0.2575F, 0F, 0F)

    private val handleTopX = computeCurve(inputX)
    private val handleTopY = computeCurve(inputY)
    private val handleBottomX = computeCurve(inputHandleX)
    private val handleBottomY = computeCurve(inputHandleY)

    // Samples a cubic Bezier curve with the four given control values at pointCount steps.
    private fun computeCurve(points: FloatArray): FloatArray {
        return mutableListOf<Float>().apply {
            for (i in 0 until  pointCount) {
                // t goes from 0 to 98/99, never 1, so points[3] is never hit exactly; at i = 0 the
                // sample is points[0], e.g. 0.5 for inputX.
                val t = i.toFloat() / pointCount
                val oneT = 1 - t

                val p0 = oneT.toDouble().pow(3.0).toFloat() * points[0]
                val p1 = oneT.toDouble().pow(2.0).toFloat() * points[1] * 3 * t
                val p2 = points[2] * 3 * oneT * t.toDouble().pow(2.0).toFloat()
                val p3 = points[3] * t.toDouble().pow(3.0).toFloat()

                val point = p0 + p1 + p2 + p3

                add(point)
            }
        }.toFloatArray()
    }

    fun setPointCount(value: Int) {
        serialize(value)
    }

    // Writes the point count and the sampled curves under keys derived from the given handle.
    private fun serialize(intValue: Int): Any? {
        // The stored count is always pointCount, 99, whatever the argument.
        putInt(keyFor(intValue, "totalPoints"), pointCount)
        putFloats(keyFor(intValue, "ht_x"), handleTopX)
        putFloats(keyFor(intValue,"ht_y"), handleTopY)
        putFloats(keyFor(intValue,"hb_x"), handleBottomX)
        putFloats(keyFor(intValue,"hb_y"), handleBottomY)
        return null
    }

    companion object
}
