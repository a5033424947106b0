package com.daldario.cloud.ui.utils

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Default implementation of the [FileCacher] service.
 *
 * Responsible for file caching operations mainly for providing access to the file for receiving intents (file viewers, file destination)
 *
 * @property context Necessary for file caching and cleaning up cache directory
 *
 * @param contentDirectory [String] directory branch for holding content. Currently used for items from attachments.
 */
@Deprecated("Will be removed in a future release")
internal class DefaultFileCacher(
    private val context: Context,
    private val contentDirectory: String = "Daldario-Mobile-Messenger-SDK/attachments"
) : FileCacher {

    /**
     * Provides cache for passed data (null on fail)
     *
     * @param fileName Name of the file created in the cache
     * @param data Bytes stored in the cached file
     *
     * @return [File] which can be provided to the [Intent.ACTION_VIEW] receivers or null on fail
     */
    override fun cacheFile(fileName: String, data: ByteArray) = try {
        // Creates the directory chain on demand, so caching works on a fresh cache.
        val cacheDirectory = getCacheDirectory()
        // Any same-named file is deleted first so new data replaces it; if that delete fails, the
        // old file is returned untouched.
        File(cacheDirectory, fileName).also { file ->
            file.delete()
            if (!file.exists()) {
                file.createNewFile()
                saveData(data, file)
            }
        }
    } catch (ex: IOException) {
        // I/O and permission failures both give null instead of propagating.
        null
    } catch (ex: SecurityException) {
        null
    }

    /**
     * Cleans up all the files and directories in the [contentDirectory]
     * of the [context] cache directory
     */
    override fun cleanUpCacheDirectory(): Boolean {
        val cacheDirectory = getCacheDirectory()
        // Only the contents are removed; the content directory itself stays.
        cacheDirectory.listFiles()!!.forEach { child -> child.deleteRecursively() }
        // True only when nothing is left after deletion.
        return cacheDirectory.list()!!.isEmpty()
    }

    /**
     * @return [File] object of cache [contentDirectory] or newly created parent directories of [contentDirectory]
     */
    private fun getCacheDirectory() = File(context.cacheDir, contentDirectory).apply { mkdirs() }

    /**
     * Fills [file] with [data].
     */
    private fun saveData(data: ByteArray, file: File) {
        // use closes both streams even if writing throws, so no file handle is left open.
        BufferedOutputStream(FileOutputStream(file)).use { outputStream ->
            outputStream.write(data)
            outputStream.flush()
        }
    }
}
