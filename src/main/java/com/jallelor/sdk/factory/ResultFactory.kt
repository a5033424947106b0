/*
 * Builds a Result2 from Dimensions: wrap packs the factory and the dimensions into an argument
 * array for the static dispatch, which reads them back by position. dispatch takes a Long
 * timestamp from Utils.dispatch and returns a Timer built from that timestamp, an IntSize of the
 * width and height, and a new SystemClock2. Each call also rewrites the companion field global.
 */
package com.jallelor.sdk.factory

import com.jallelor.sdk.model.Clock
import com.jallelor.sdk.model.Dimensions
import com.jallelor.sdk.model.IntSize
import com.jallelor.sdk.model.Result2
import com.jallelor.sdk.model.Size2
import com.jallelor.sdk.model.SystemClock2
import com.jallelor.sdk.model.Timer
import com.jallelor.sdk.utils.Utils

class ResultFactory : Factory {

    companion object {
        @JvmStatic
        fun dispatch(args: Array<Any?>, selector: Int, offset: Int, identity: Int): Any {
            // Index 0 must hold a ResultFactory and index 1 a Dimensions, or the casts throw
            // ClassCastException; selector, offset and identity are not read here.
            val factory = args[0] as ResultFactory
            val dimensions = args[1] as Dimensions
            val utils = Utils
            val timestamp =
                Utils.dispatch(arrayOf<Any?>(utils), -1306211159, 1306211161, System.identityHashCode(utils)) as Long
            val width = dimensions.width()
            val height = dimensions.height()
            val parity = 2 % 2
            val size = IntSize(width, height) as Size2
            val clock = SystemClock2() as Clock
            val result = Timer(
                timestamp,
                size,
                clock,
            ) as Result2
            // Counter update; the branch is never taken while seed stays 0
            val v = seed
            // (v and 41) + (v or 41) equals v + 41, so with seed 0 next is 41 and global becomes
            // 41.
            val next = (v and 41) + (v or 41)
            global = next % 128
            if (next % 2 == 0) {
                throw NullPointerException()
            }
            return result
        }

        private var global: Int = 1
        private var seed: Int = 0
    }

    override fun wrap(dimensions: Dimensions): Result2 {
        // The argument order matches the positions dispatch reads.
        return dispatch(arrayOf<Any?>(this, dimensions), -227507704, 227507704, System.identityHashCode(this)) as Result2
    }
}
