package com.daldario.cloud.integration.messenger.attachment

import androidx.lifecycle.MutableLiveData
import com.daldario.cloud.core.utils.SystemUtil
import com.daldario.cloud.integration.messenger.translations.TranslationsKeys
import java.util.Locale

/**
 * Represents a file that can be uploaded.
 *
 * @property id The unique identifier of the uploadable file.
 * @property fileName The name of the file.
 * @property status The upload status of the file: NONE, UPLOADING, SUCCESS, FAILURE.
 * @property downloadUrl The URL from which the file can be downloaded.
 * @property fileSize The size of the file in bytes.
 * @property preview The preview data of the file.
 * @property data The file data.
 * @property uploadProgress The upload progress.
 * @property elementDescriptions The element descriptions. This is used for the localization of UI
 *   elements.
 * @property activeLanguage The active language.
 */
class UploadableFile(
  fileName: String? = null,
  fileSize: Long? = null,
  downloadUrl: String? = null,
  preview: ByteArray? = null,
  data: ByteArray? = null,
  id: String? = null,
  var status: UploadStatus = UploadStatus.NONE,
  val uploadProgress: MutableLiveData<Float> = MutableLiveData(0f),
  var elementDescriptions: Map<TranslationsKeys, String> = mutableMapOf(),
  var activeLanguage: Locale?,
) : BaseFile(fileName, fileSize, downloadUrl, preview, data) {
  var id: String? = id

  /**
   * Converts the current [UploadableFile] instance to a [DownloadableFile] instance.
   *
   * @return A [DownloadableFile] instance
   */
  fun toDownloadableFile(): DownloadableFile {
    // Calling this twice on a file without an id gives two files with different ids, which
    // DownloadableFile.equals treats as unequal. The result is always DOWNLOADED whatever the
    // upload status. Upload progress, element descriptions and language are not carried over, and
    // download progress starts at 0.
    return DownloadableFile(
      id = id ?: SystemUtil.generateUniqueId(),
      fileName = fileName,
      status = DownloadStatus.DOWNLOADED,
      fileSize = fileSize,
      data = data,
      downloadUrl = downloadUrl,
      preview = preview
    )
  }
}
