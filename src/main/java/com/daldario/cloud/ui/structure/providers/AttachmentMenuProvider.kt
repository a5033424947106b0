/*
 * Builds a bottom-sheet attachment menu that holds only the item types the caller turns on. Each
 * title comes from translationProvider, using the item's fallback resource. Tapping an entry logs
 * its id and then calls onSelect with the item type.
 */
package com.daldario.cloud.ui.structure.providers

import android.util.Log
import androidx.appcompat.app.AppCompatDialogFragment
import com.daldario.cloud.ui.fragments.MenuBottomSheetFragment

@Deprecated("Will be removed in a future release")
class AttachmentMenuProvider(
    private val translationProvider: TranslationProvider = DefaultTranslationProvider()
) {
    fun provideMenu(
        showAttachFile: Boolean = false,
        showAttachMedia: Boolean = false,
        showAttachPhoto: Boolean = false,
        showAttachVideo: Boolean = false,
        onSelect: (AttachmentMenuItemType) -> Unit
    ): AppCompatDialogFragment {
        val builder = MenuBottomSheetFragment.Builder()
        // mapOf keeps insertion order, so the items always appear as photo, video, media, file,
        // whatever the argument order. With every flag false, the menu has no items.
        mapOf(
            AttachmentMenuItemType.PHOTO to showAttachPhoto,
            AttachmentMenuItemType.VIDEO to showAttachVideo,
            AttachmentMenuItemType.MEDIA to showAttachMedia,
            AttachmentMenuItemType.FILE to showAttachFile,
        ).forEach {
            val item = it.key
            if (it.value) {
                builder.addItem(
                    id = item.id,
                    title = translationProvider.translate(
                        item.translationKey,
                        item.fallbackStringRes
                    ),
                    icon = item.iconRes
                ) {
                    Log.d("AttachmentMenuProvider", "Clicked ${item.id}")
                    onSelect(item)
                }
            }
        }
        // A new fragment is built on each call, and the caller is responsible for showing it.
        return builder.build()
    }
}
