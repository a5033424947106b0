package com.daldario.cloud.integration.messenger.attachment

import com.daldario.cloud.integration.utils.specifyFileType

/**
 * What every attached file has: its name, size, download address, preview and data; its type follows from the name.
 */
open class BaseFile(
    var fileName: String?,
    var fileSize: Long?,
    var downloadUrl: String?,
    var preview: ByteArray?,
    var data: ByteArray?
) {
    val fileType: FileType
        get() = fileName.specifyFileType()
}
