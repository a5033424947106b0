/*
 * Extension that encodes a bitmap as full-quality PNG bytes and then recycles it.
 */
package com.daldario.cloud.integration.utils

import android.graphics.Bitmap

import java.io.ByteArrayOutputStream

@Deprecated(message = "Will be removed in a future release")
fun Bitmap.toByteArray(): ByteArray {
    return ByteArrayOutputStream().also { stream ->
        compress(Bitmap.CompressFormat.PNG, 100, stream)
    }.toByteArray().also {
        // After this call the receiver bitmap can no longer be drawn or reused.
        recycle()
    }
}
