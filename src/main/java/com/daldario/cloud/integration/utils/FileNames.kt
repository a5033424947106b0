package com.daldario.cloud.integration.utils

import com.daldario.cloud.integration.messenger.attachment.FileType

/**
 * The extension of a file name, without the dot, lower case ("" when it has none).
 */
fun String?.fileExtension(): String =
    this?.substringAfterLast('/')?.let { name -> if ('.' in name) name.substringAfterLast('.').lowercase() else "" } ?: ""

/**
 * A file name without its extension.
 */
fun String?.fileNameWithoutExtension(): String =
    this?.substringAfterLast('/')?.let { name -> if ('.' in name) name.substringBeforeLast('.') else name } ?: ""

/**
 * The kind of file a name tells by its extension.
 */
fun String?.specifyFileType(): FileType = when (fileExtension()) {
    "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic" -> FileType.IMAGE
    "mp3", "wav", "aac", "m4a", "ogg", "amr" -> FileType.AUDIO
    "mp4", "3gp", "mov", "mkv", "webm", "avi" -> FileType.VIDEO
    "pdf" -> FileType.PDF
    "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "odt", "csv" -> FileType.DOCUMENT
    else -> FileType.OTHER
}
