/*
 * A deprecated card view that shows one file being attached: its name, its extension, its size, a
 * progress bar, an icon or decoded image preview, and a dismiss button. update() drives the card
 * from an UploadableFile. It sets the name and size, records the status, subscribes to progress,
 * decodes the preview only on SUCCESS, and then builds the accessibility descriptions. The fields
 * currentState and fileType are shared, and both setFileName and setState redraw the icon from
 * them. The status must be set before progress or description text is produced, because both read
 * currentState.
 */
package com.daldario.cloud.ui.views.attachment

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.daldario.cloud.core.utils.getDrawableResource
import com.daldario.cloud.core.utils.visibility
import com.daldario.cloud.integration.messenger.attachment.FileType
import com.daldario.cloud.integration.messenger.attachment.UploadStatus
import com.daldario.cloud.integration.messenger.attachment.UploadableFile
import com.daldario.cloud.integration.messenger.translations.TranslationsKeys
import com.daldario.cloud.integration.utils.fileExtension
import com.daldario.cloud.integration.utils.fileNameWithoutExtension
import com.daldario.cloud.integration.utils.specifyFileType
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.databinding.FilePreviewCardBinding
import com.daldario.cloud.ui.utils.fileSizeToString
import com.daldario.cloud.ui.utils.fixRotation
import com.daldario.cloud.ui.utils.getFileTypeGrayIcon
import com.daldario.cloud.ui.utils.getFileTypeIcon
import com.daldario.cloud.ui.utils.toLocalizedSpannable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Deprecated("Will be removed in a future release")
class FilePreviewCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr), FilePreviewCardAdapter, FilePreviewCardViewProvider {

    /**
     * Inflated with attachToParent true, so the layout's views become children of this card
     * itself.
     */
    private val binding = FilePreviewCardBinding.inflate(LayoutInflater.from(context), this, true)
    private var onDismissAction: () -> Unit = {}
    private var fileType = FileType.OTHER
    /**
     * Read by setProgress, updatePreview and getAccessibilityDescription, so changing it alters
     * all three.
     */
    private var currentState: UploadStatus = UploadStatus.NONE
    /**
     * Null until update runs; every lookup then falls back to the Android string resources.
     */
    private var contentDescriptionStrings: Map<TranslationsKeys, String>? = null

    /** Touch to dismiss file */
    init {
        // Runs the caller's callback first, then hides the card; nothing is detached from its
        // parent here.
        binding.dismissButton.setOnClickListener {
            onDismissAction.invoke()
            remove()
        }
    }

    override fun update(data: UploadableFile) {
        data.fileName?.let {
            setFileName(it)
        }
        setFileSize(data.fileSize)
        setState(data.status)
        // Each emitted value is truncated to Int and passed to setProgress, which ignores it
        // unless the status is UPLOADING.
        data.uploadProgress.observeForever {
            setProgress(it.toInt())
        }
        // Only a SUCCESS status decodes the preview bytes; other states keep the icon that
        // setState chose.
        if (shouldSetPreview(data.status)) {
            data.preview?.let {
                // setPreview is a suspend function, so it is launched on the main scope; its
                // rotation step switches to Default and the view update resumes on main.
                MainScope().launch {
                    setPreview(it)
                }
            }
        }
        // Must be assigned before the two description builders below, which read it.
        contentDescriptionStrings = data.elementDescriptions
        binding.filePreviewCard.contentDescription = getAccessibilityDescription(
            data.fileName,
            data.fileSize?.let { fileSizeToString(context, it) },
        ).toLocalizedSpannable(data.activeLanguage)
        binding.dismissButton.contentDescription = getDismissButtonDescription().toLocalizedSpannable(data.activeLanguage)
        binding.filePreviewCard.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        binding.dismissButton.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    private fun shouldSetPreview(state: UploadStatus): Boolean {
        return state == UploadStatus.SUCCESS
    }

    override fun setFileName(fileName: String) {
        binding.fileName.text = fileName.fileNameWithoutExtension()
        // A dot is prepended to whatever fileExtension returns, so both text views together show
        // the full name.
        binding.fileExtension.text = ".${fileName.fileExtension()}"
        // The file type chosen here selects the icons drawn by updatePreview.
        fileType = fileName.specifyFileType()
        updatePreview()
    }

    override fun setFileSize(sizeInBytes: Long?) {
        if (sizeInBytes == null) {
            binding.fileToUploadSize.visibility(false)
        } else {
            binding.fileToUploadSize.text = fileSizeToString(context, sizeInBytes)
            binding.fileToUploadSize.visibility(true)
        }
    }

    override suspend fun setPreview(preview: ByteArray?) {
        if (preview == null) return
        // Undecodable bytes make decodeByteArray return null, leaving the current icon in place.
        val image = BitmapFactory.decodeByteArray(preview, 0, preview.size) ?: return

        // The rotation work runs off the main thread and receives the raw bytes as well as the
        // decoded bitmap.
        val fixedRotationBitmap = withContext(Dispatchers.Default) {
            image.fixRotation(preview)
        }

        binding.apply {
            // Remove width and height values that are set in attributes
            fileToUploadPreview.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            fileToUploadPreview.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

            fileToUploadPreview.setImageBitmap(fixedRotationBitmap)

            // Clips the bitmap to the view's outline so it follows the background's shape.
            fileToUploadPreview.clipToOutline = true

        }
    }

    override fun getView(): View = this

    override fun remove() {
        // Hides only the inner card view, so this layout stays in the hierarchy.
        setVisibility(false)
    }

    override fun setProgress(progress: Int) {
        if (currentState == UploadStatus.UPLOADING) {
            // Both ends show an indeterminate bar: 0 and 100 spin, while 37 shows a determinate
            // bar at 37.
            if (progress == 0 || progress == 100) {
                binding.progressBar.isIndeterminate = true
            } else {
                binding.progressBar.isIndeterminate = false
                binding.progressBar.progress = progress
            }
            binding.progressBar.visibility = VISIBLE
        } else {
            binding.progressBar.visibility = GONE
        }
    }

    override fun setState(state: UploadStatus) {
        currentState = state
        // A later call replaces any decoded preview bitmap with an icon, because updatePreview
        // always sets a drawable.
        updatePreview()
    }

    override fun setOnDismissAction(action: () -> Unit) {
        onDismissAction = action
    }

    private fun setVisibility(isVisible: Boolean) {
        binding.filePreviewCard.visibility(isVisible)
    }

    private fun updatePreview() {
        // NONE and SUCCESS share the coloured type icon, and UPLOADING uses its gray variant.
        when (currentState) {
            UploadStatus.UPLOADING -> setUploadingIcon()
            UploadStatus.SUCCESS -> setPreviewIcon()
            UploadStatus.NONE -> setPreviewIcon()
            UploadStatus.FAILURE -> setErrorIcon()
        }
    }

    private fun setErrorIcon() {
        binding.fileToUploadPreview.setImageDrawable(getDrawableResource(context, R.drawable.error_outline))
    }

    private fun setPreviewIcon() {
        binding.fileToUploadPreview.setImageDrawable(getFileTypeIcon(fileType, context))
    }

    private fun setUploadingIcon() {
        binding.fileToUploadPreview.setImageDrawable(getFileTypeGrayIcon(fileType, context))
    }

    /**
     * Parts are joined with single spaces and only the ends are trimmed. For example, an image
     * with no size and a SUCCESS status gives the image prefix, the name, an empty size and the
     * attached text, which leaves two spaces in the middle. The second parameter shadows the
     * imported fileSizeToString function.
     */
    private fun getAccessibilityDescription(fileName: String?, fileSizeToString: String?) = buildString {
        append(
            when (fileName?.specifyFileType()) {
                FileType.IMAGE -> contentDescriptionStrings?.get(TranslationsKeys.image) ?: context.getString(R.string.accessibility_image_prefix)
                FileType.AUDIO -> contentDescriptionStrings?.get(TranslationsKeys.audio) ?: context.getString(R.string.accessibility_audio_prefix)
                FileType.VIDEO -> contentDescriptionStrings?.get(TranslationsKeys.video) ?: context.getString(R.string.accessibility_video_prefix)
                FileType.DOCUMENT -> contentDescriptionStrings?.get(TranslationsKeys.document) ?: context.getString(R.string.accessibility_document_prefix)
                else -> contentDescriptionStrings?.get(TranslationsKeys.file) ?: context.getString(R.string.accessibility_file_prefix)
            }
        )
        append(" ")
        append(fileName ?: "")
        append(" ")
        append(fileSizeToString ?: "")
        append(" ")
        append(
            when (currentState) {
                UploadStatus.SUCCESS -> contentDescriptionStrings?.get(TranslationsKeys.attached)
                    ?: context.getString(R.string.accessibility_upload_status_attached)
                UploadStatus.NONE, UploadStatus.UPLOADING -> contentDescriptionStrings?.get(TranslationsKeys.attaching)
                    ?: context.getString(R.string.accessibility_upload_status_attaching)
                UploadStatus.FAILURE -> contentDescriptionStrings?.get(TranslationsKeys.attachError)
                    ?: context.getString(R.string.accessibility_upload_status_attach_error)
            },
        )
    }.trim()

    /**
     * A translated removeFile string wins, and the bundled resource is used when the map or key is
     * missing.
     */
    private fun getDismissButtonDescription() = contentDescriptionStrings?.get(TranslationsKeys.removeFile)
        ?: context.getString(R.string.accessibility_remove_file)
}
