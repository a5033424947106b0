package com.daldario.cloud.integration.messenger.attachment

/**
 * Represents various file upload statuses.
 */
enum class UploadStatus {
  /**
   * Default for a new UploadableFile, before any upload starts.
   */
  NONE,
  UPLOADING,
  SUCCESS,
  FAILURE
}
