package com.daldario.cloud.ui.utils

import java.io.File

/**
 * Interface to instance capable of local file caching operations.
 *
 * Responsible for file caching operations mainly for providing access to the file for receiving intents (file viewers, file destination)
 *
 */
@Deprecated("Will be removed in a future release")
internal interface FileCacher {

    /**
     * Provides cache for passed data
     *
     * @param fileName Name of the file created in the cache
     * @param data Bytes stored in the cached file
     *
     * @return [File] pointing to the cache or null on fail
     */
    fun cacheFile(fileName: String, data: ByteArray) : File?

    /**
     * Cleans up all the files in the cache directory
     *
     * @return True if the cache is empty, otherwise false
     */
    fun cleanUpCacheDirectory(): Boolean
}
