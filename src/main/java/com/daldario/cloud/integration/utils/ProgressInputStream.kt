/*
 * Wraps a stream and reports the fraction consumed so far, measured against a caller-supplied
 * length, after each read or skip. The listener is optional and set fluently; without it the
 * running count still advances.
 */
package com.daldario.cloud.integration.utils

import java.io.InputStream

@Deprecated(message = "Will be removed in a future release")
class ProgressInputStream(private val inputStream: InputStream, private val length: Int) : InputStream() {
    private var sumRead = 0
    private var onProgressChanged: ((Float) -> Unit)? = null

    override fun read(b: ByteArray): Int {
        return inputStream.read(b).also { read ->
            evaluatePercent(read.toLong())
        }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return inputStream.read(b, off, len).also { read ->
            evaluatePercent(read.toLong())
        }
    }

    override fun skip(n: Long): Long {
        return inputStream.skip(n).also { skipped ->
            evaluatePercent(skipped)
        }
    }

    override fun read(): Int {
        return inputStream.read().also { read ->
            if (read != -1) {
                // This overload returns the byte value rather than a count, so it adds exactly 1
                // and skips notifying at end of stream.
                evaluatePercent(1)
            }
        }
    }


    override fun close() {
        inputStream.close()
    }

    fun setListener(onProgressChanged: (Float) -> Unit): ProgressInputStream {
        this.onProgressChanged = onProgressChanged
        return this
    }

    private fun evaluatePercent(readCount: Long) {
        // A -1 from the array reads adds nothing but still notifies, repeating the last fraction.
        if (readCount != -1L) {
            sumRead += readCount.toInt()
        }
        // For example, 512 of 2048 bytes gives 0.25.
        onProgressChanged?.invoke((sumRead * 1.0 / length).toFloat())
    }

}
