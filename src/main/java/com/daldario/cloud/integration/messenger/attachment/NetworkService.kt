package com.daldario.cloud.integration.messenger.attachment

/**
 * Interface for the Network Service.
 */
@Deprecated("Will be removed in a future release")
interface NetworkService {
  /**
   * Function to download a file.
   *
   * @param file A file that can be downloaded from the server.
   * @param onStatusChanged the lambda function that should be invoked on download status changes.
   * @param onProgressChanged the lambda function that should be invoked on download progress
   *   changes.
   */
  suspend fun download(
    file: DownloadableFile,
    onStatusChanged: ((downloadableFile: DownloadableFile) -> Unit)? = null,
    onProgressChanged: ((downloadableFile: DownloadableFile) -> Unit)? = null,
  )
}
