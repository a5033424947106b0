/*
 * An injected contract for suspending downloads by URL, with optional timeout and id, plus a close
 * that may throw IOException.
 */
package com.ixrerex.core.network

import com.ixrerex.core.Injected
import ixrerex.core.DownloadResult
import java.io.IOException

@Injected
interface DownloadServiceInterface {
    @Throws(IOException::class)
    fun close()
    suspend fun download(url: String, timeout: Int = 0, id: String = ""): DownloadResult
}
