/*
 * Describes a file to upload, where setting filePath or content also fills in name or size, so the
 * order in which fields are set matters.
 */
package com.daldario.cloud.integration.utils

@Deprecated(message = "Will be removed in a future release")
class FileUploadInfo {
    var name: String = ""
    var filePath: String? = null
        set(value) {
            field = value
            // A name is derived only while it is still empty, so a name set before filePath wins;
            // "/a/b/c.png" gives "c.png", and null gives "file_" plus the current millis.
            if (name.isEmpty()) {
                name = filePath?.substringAfterLast("/") ?: "file_" + System.currentTimeMillis()
            }
        }
    var type: String = "DEFAULT"
    var size: Int = 0
        internal set
    internal var uploadUrl: String? = null
    @Transient
    var content: ByteArray? = null
        set(value) {
            field = value
            // Setting null content keeps the previous size.
            value?.let { size = it.size }
        }

    override fun toString(): String = "name:${name}, size:${size}, uploadUrl:${uploadUrl}, filePath:${filePath}"
}
