package com.daldario.cloud.integration.messenger.attachment

/**
 * Represents a file that can be downloaded.
 *
 * @property id The unique identifier of the downloadable file.
 * @property fileName The name of the file.
 * @property status The download status of the file.
 * @property downloadUrl The URL from which the file can be downloaded.
 * @property fileSize The size of the file in bytes.
 * @property preview The preview data of the file.
 * @property data The file data.
 * @property downloadProgress The download progress.
 */
class DownloadableFile(
  var id: String,
  fileName: String?,
  var status: DownloadStatus,
  downloadUrl: String? = null,
  fileSize: Long? = null,
  preview: ByteArray? = null,
  data: ByteArray? = null,
  var downloadProgress: Float = 0f,
) : BaseFile(fileName, fileSize, downloadUrl, preview, data) {
  /**
   * Two files are equal only if every field matches; preview and data compare by byte contents,
   * and a null array equals only another null.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is DownloadableFile) return false

    return (id == other.id
      && fileName == other.fileName
      && status == other.status
      && downloadUrl == other.downloadUrl
      && downloadProgress == other.downloadProgress
      && fileSize == other.fileSize
      && preview?.contentEquals(other.preview) ?: (other.preview == null)
      && data?.contentEquals(other.data) ?: (other.data == null))
  }

  /**
   * Only id is hashed, which stays consistent with equals because equal files always share the
   * same id.
   */
  override fun hashCode(): Int {
    return id.hashCode()
  }
}
