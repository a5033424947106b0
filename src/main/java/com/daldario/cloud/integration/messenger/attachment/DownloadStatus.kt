package com.daldario.cloud.integration.messenger.attachment

/**
 * Download states of a file.
 */
enum class DownloadStatus {
    NONE,
    DOWNLOADING,
    DOWNLOADED,
    FAILURE
}
