package com.ixrerex.camerax.utils

import androidx.camera.core.ImageProxy

import com.ixrerex.core.util.ReflectionUtil

import java.nio.Buffer
import java.nio.ByteBuffer

import kotlin.experimental.inv

/**
 * Reads the "address" field of [Buffer] by reflection, which holds the address of the first byte of storage
 * of a direct buffer. Returns -1 for non-direct buffers or if the field cannot be read.
 */
fun getDirectBufferAddress(buffer: ByteBuffer?): Long {
    return try {
        if (buffer?.isDirect == true) {
            return ReflectionUtil.getMember(Buffer::class.java, "address", buffer, true).let {
                (it as Number).toLong()
            }
        } else -1
    } catch (ex: Exception) {
        -1
    }
}


/**
 * Retrieve NV21 [ByteArray] contains YUV data in the NV21 format.
 */
fun ImageProxy.getNv21Bytes(): ByteArray {
    val ySize = width * height
    // NV21 is a full Y plane followed by interleaved V/U pairs at quarter resolution. For 640x480
    // that is 307200 Y bytes plus 153600 chroma bytes, 460800 in all.
    val nv21 = ByteArray(ySize + width * height / 4 * 2)
    // Get's Y
    val yBuffer = planes[0].buffer
    var i = 0
    if (planes[0].rowStride == width) {
        yBuffer.get(nv21, 0, ySize) // single put
        i += ySize
    } else {
        // Starts one stride before zero, so the first loop step positions the buffer at row 0.
        // Only the first width bytes of each padded row are copied.
        var offset = -planes[0].rowStride.toLong()
        val rowStrideLong = planes[0].rowStride.toLong()
        while (i < ySize) {
            offset += rowStrideLong
            yBuffer.position(offset.toInt())
            yBuffer.get(nv21, i, width) // read line
            i += width
        }
    }
    // Get's U and V
    val uBuffer = planes[1].buffer
    val vBuffer = planes[2].buffer
    val rowStride = planes[2].rowStride
    val pixelStride = planes[2].pixelStride

    if (pixelStride == 2 && rowStride == width) {
        // maybe V and U planes overlap as per NV21: check whether the address of the U buffer is one ahead of the V buffer
        val uStart = getDirectBufferAddress(uBuffer)
        val vStart = getDirectBufferAddress(vBuffer)
        // Direct addresses prove the overlap only when U begins exactly one byte after V, which is
        // the NV21 VU interleaving.
        val overlap = if (uStart != -1L && vStart != -1L) {
            uStart == vStart + 1
        } else if (!vBuffer.isReadOnly) {
            // write an inverted byte to vBuffer[1] and see whether it shows up as uBuffer[0]
            val original = vBuffer.get(1)
            val inverted = original.inv()
            try {
                vBuffer.put(1, inverted)
                val result = uBuffer.get(0) == inverted
                vBuffer.put(1, original) // set back
                result
            } catch (_: Exception) { false }
        } else false
        if (overlap) {
            // Both buffers are rewound before copying. One V byte followed by the whole U buffer
            // already yields V,U,V,U… when they overlap.
            vBuffer.position(0)
            uBuffer.position(0)
            vBuffer.get(nv21, ySize, 1)
            uBuffer.get(nv21, ySize + 1, uBuffer.remaining())
            return nv21
        }
    }
    // There's a discrepancy between rowStride width and image width, copy buffers individually with skip if needed
    // NV21 stores V before U in each interleaved pair
    for (row in 0 until height / 2) {
        for (col in 0 until width / 2) {
            // Plane 2 stride values index both V and U, so both planes are read with the same
            // layout.
            val vuPos = row * rowStride + col * pixelStride
            nv21[i++] = vBuffer[vuPos]
            nv21[i++] = uBuffer[vuPos]
        }
    }
    return nv21
}

/**
 * Copies the buffer of the first plane into a new [ByteArray], or returns an empty array if there is none.
 */
fun ImageProxy.getSinglePlaneByteArray(): ByteArray {
    return planes.firstOrNull()?.buffer?.let {
        // Rewinding copies the whole capacity, whatever the buffer's current position.
        ByteArray(it.capacity()).also { bytes ->
            it.rewind()
            it.get(bytes)
        }
    } ?: ByteArray(0)
}
