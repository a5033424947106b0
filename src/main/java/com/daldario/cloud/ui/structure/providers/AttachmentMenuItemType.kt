/*
 * Lists the attachment menu entries. Each entry has a string id, a translation key, an icon, and a
 * fallback string resource used when the translation is missing.
 */
package com.daldario.cloud.ui.structure.providers

import com.daldario.cloud.integration.messenger.translations.TranslationsKeys
import com.daldario.cloud.ui.R

@Suppress("unused")
@Deprecated("Will be removed in a future release")
enum class AttachmentMenuItemType(
    val id: String,
    val translationKey: TranslationsKeys,
    val iconRes: Int,
    val fallbackStringRes: Int
) {
    PHOTO(
        "attachPhoto",
        TranslationsKeys.attachPhoto,
        R.drawable.file_selector_icon_photo,
        R.string.attach_photo
    ),
    VIDEO(
        "attachVideo",
        TranslationsKeys.attachVideo,
        R.drawable.file_selector_icon_video,
        R.string.attach_video
    ),
    MEDIA(
        "attachMedia",
        TranslationsKeys.attachMedia,
        R.drawable.file_selector_icon_media,
        R.string.attach_media
    ),
    FILE(
        "attachFile",
        TranslationsKeys.attachFile,
        R.drawable.file_selector_icon_file,
        R.string.attach_file
    ),
}
