/*
 * A chat input view built on AutocompleteView that adds file and media upload buttons, a send
 * component made by a factory, a file preview card and typing start and end events. update() takes
 * a ChatInputData: it sets hints and content descriptions, creates the send component once and
 * observes the file data. Each text change sets textExists, and each file status change sets
 * fileState; together they pick the Send or None state, which applyState passes to the send
 * component and to the text field. Notifications from the dispatcher end typing or drop the
 * preview card on the main thread, and clear() releases listeners, the dispatcher registration and
 * the file observer.
 */
package com.daldario.cloud.ui.views.autocomplete

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Editable
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.daldario.cloud.core.utils.DispatchContinuation
import com.daldario.cloud.core.utils.Notifiable
import com.daldario.cloud.core.utils.Notification
import com.daldario.cloud.core.utils.endsWithNewLine
import com.daldario.cloud.core.utils.hideKeyboard
import com.daldario.cloud.core.utils.runMain
import com.daldario.cloud.core.utils.visibility
import com.daldario.cloud.integration.bot.models.InputMethod
import com.daldario.cloud.integration.messenger.attachment.UploadStatus
import com.daldario.cloud.integration.messenger.attachment.UploadableFile
import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.components.InputCmpState
import com.daldario.cloud.ui.components.InputControllersHandler
import com.daldario.cloud.ui.components.SendUIConfig
import com.daldario.cloud.ui.databinding.ChatAutocompleteViewBinding
import com.daldario.cloud.ui.structure.configuration.FilePreviewCardUIProvider
import com.daldario.cloud.ui.structure.configuration.SendCmpUIProvider
import com.daldario.cloud.ui.utils.toLocalizedSpannable
import com.daldario.cloud.ui.views.attachment.FilePreviewCardViewProvider
import java.util.Locale
import kotlin.properties.Delegates

/**
 * Both the autocomplete behavior and the chat send and upload controls live in one view, and its
 * text field comes from the superclass's binding.
 */
class ChatAutocompleteView
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : AutocompleteView(context, attrs, defStyle), ChatInputViewProvider {

    companion object {
        /**
         * The delay is in milliseconds, as postDelayed expects: typingStoppedRunnable runs 3000 ms
         * after the last non-blank text change.
         */
        const val TypingTimeout = 3000.toLong()
    }

    // This is assigned in init, where the chat layout is inflated into the superclass's inputViews
    // container.
    var chatViewBinding: ChatAutocompleteViewBinding
    override var inputListener: InputViewListener? = null
        set(value) {
            field = value
            binding.inputView.setErrorListener(listener)
        }

    override var listener: AutocompleteListener? = null
        set(value) {
            field = value
            binding.inputView.setErrorListener(listener)
        }

    // This holds the last state applied, so applyState can skip work when the same state comes
    // again.
    private var state: InputCmpState = InputCmpState.None

    override var uiConfig: AutocompleteViewUIConfig = ChatInputUIConfig(context)
        set(value) {
            field = value
            updateUI()
        }

    // This is null when uiConfig is not a ChatInputUIConfig; then the icon and send-config steps
    // that use it are skipped.
    internal val chatUIConfig: ChatInputUIConfig?
        get() = uiConfig as? ChatInputUIConfig

    // Swaps the send controls inside the input container whenever a new handler is set
    private var sendView: InputControllersHandler? by Delegates.vetoable(null) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            oldValue?.also {
                it.clear()
                binding.inputContainer.removeView(it.view)
            }

            newValue?.also {
                binding.inputContainer.addView(it.view)
            }
            // Returning false vetoes the assignment, so setting the same handler again neither
            // clears it nor detaches its view.
            true
        } else {
            false
        }
    }

    private var attachButtonContentDescription: String? = null
    private var attachMediaButtonContentDescription: String? = null
    private var sendButtonContentDescription: String? = null
    private var activeComponentLanguage: Locale? = null

    // Only real changes act. When showFileUploadIcon is false the button is left as it is, while a
    // null chatUIConfig still updates it, with a null icon.
    override var isFileUploadEnabled: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            if (chatUIConfig?.showFileUploadIcon == false) {
                return@observable
            }
            updateUploadView(
                newValue,
                binding.inputFileUploadView,
                chatUIConfig?.fileUploadIcon
            )
        }
    }

    override var isMediaUploadEnabled: Boolean by Delegates.observable(false) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            if (chatUIConfig?.showMediaUploadIcon == false) {
                return@observable
            }
            updateUploadView(
                newValue,
                binding.inputMediaUploadView,
                chatUIConfig?.mediaUploadIcon
            )
        }
    }

    override var onSend: ((CharSequence) -> Unit)? = null
    override var filePreviewCardCmpFactory: FilePreviewCardUIProvider.FilePreviewCardUIProviderFactory? = null
    override var sendCmpFactory: SendCmpUIProvider.SendCmpUIProviderFactory? = null
    // Each status change recomputes whether sending is allowed.
    private var fileState: UploadStatus = UploadStatus.NONE
        set(value) {
            if (field != value) {
                field = value
                updateSendButton()
            }
        }

    // Index 0 places the preview card before the container's other children. As with sendView, the
    // same card is vetoed, and the old card is cleared and removed.
    private var filePreviewCard: FilePreviewCardViewProvider? by Delegates.vetoable(null) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            oldValue?.also {
                it.clear()
                binding.inputContainer.removeView(it.view)
            }

            newValue?.also {
                binding.inputContainer.addView(it.view, 0)
            }
            true
        } else {
            false
        }
    }

    override val vContext: Context = context

    // Reads always return a new empty Rect, and writes are ignored.
    override var visibleRect: Rect
        get() = Rect()
        set(_) {}

    override var noticeDispatcher: DispatchContinuation? = null

    // The view listens for three notification names. Its view changes go through runMain so they
    // run on the main thread.
    private val notifiable = object : Notifiable {
        override fun notifications(): ArrayList<String> {
            return arrayListOf("chat_interruption", "on_chat_end", "upload_failed")
        }

        override fun onNotify(notification: Notification, dispatcher: DispatchContinuation) {
            Log.d("autocomplete", "Got notification for ${notification.notification}")
            runMain {
                when (notification.notification) {
                    "chat_interruption", "on_chat_end" -> onInputEnd()
                    "upload_failed" -> filePreviewCard = null
                }
            }
        }
    }

    override val notifier: Notifiable
        get() = notifiable

    // Because isSaveEnabled is overridden, the assignment below sets save state on the text field,
    // not on this view.
    init {
        ChatAutocompleteViewBinding.inflate(LayoutInflater.from(context), binding.inputViews).apply {
            chatViewBinding = this
        }

        isClickable = false
        setInputViewListeners()
        isSaveEnabled = true
    }

    // The content description is chosen by comparing the view's id with the two upload buttons, so
    // another ImageView only gets its visibility, icon and click handling set.
    internal fun updateUploadView(
        newValue: Boolean,
        uploadView: ImageView,
        uploadIcon: Drawable?
    ) {
        uploadView.visibility(newValue)
        uploadView.setImageDrawable(uploadIcon)
        when (uploadView.id) {
            binding.inputMediaUploadView.id ->
                uploadView.contentDescription =
                    attachMediaButtonContentDescription.toLocalizedSpannable(activeComponentLanguage)

            binding.inputFileUploadView.id ->
                uploadView.contentDescription =
                    attachButtonContentDescription.toLocalizedSpannable(activeComponentLanguage)
        }
        if (newValue) {
            // The check keeps one click listener across repeated enables; disabling removes it, so
            // a later enable adds it again.
            if (!uploadView.hasOnClickListeners()) {
                uploadView.setOnClickListener {
                    inputListener?.uploadTriggered()
                }
            }
        } else {
            uploadView.setOnClickListener(null)
        }
    }

    private fun setInputViewListeners() {
        binding.inputView.apply {
            // Consuming the long click stops the text field's default long-press behavior.
            setOnLongClickListener {
                true
            }
            requestFocus()
            // Only the send IME action is handled: it sends, hides the keyboard and returns true,
            // and every other action returns false.
            setOnEditorActionListener { _, actionId, _ -> handleEditorActions(actionId) }

            addTextChangedListener(
                object : DefaultTextWatcher() {
                    override fun afterTextChanged(s: Editable?) {
                        handleTextChange(s.toString())
                    }
                }
            )
        }
    }

    private fun handleEditorActions(actionCode: Int): Boolean {
        return when (actionCode) {
            EditorInfo.IME_ACTION_SEND -> {
                sendMessage()
                hideKeyboard(context, this)
                true
            }

            else -> false
        }
    }

    // Blank text such as "" or "  \n" ends typing, and any other text starts it.
    private fun handleTextChange(text: String) {
        if (text.isBlank()) handleBlankInput(text) else handleStateOnInput()
    }

    // Each non-blank change removes the pending runnable and posts it again, so inputEnded fires
    // 3000 ms after the last keystroke. With no handler, or with monitoring off, no timer runs.
    private fun handleStateOnInput() {
        textExists = true

        onInputStart(InputMethod.manuallyTyped)
        this.typingStoppedRunnable?.also {
            Log.v("autocomplete", "setting typing timeout")
            handler?.apply {
                removeCallbacks(it)
                postDelayed(it, TypingTimeout)
            }
        }
    }

    // Only real changes recompute the send button state.
    private var textExists: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                updateSendButton()
            }
        }

    // This pairs the events: inputStarted is sent once per typing session, and inputEnded only
    // after a start.
    private var inputStarted = false

    // For example, SUCCESS allows sending even with empty text, NONE needs text, and any other
    // status keeps the None state.
    private fun updateSendButton() {
        enableSend(
            fileState == UploadStatus.SUCCESS ||
                (textExists && fileState == UploadStatus.NONE)
        )
    }

    private fun handleBlankInput(text: String) {
        textExists = false
        onInputEnd()
        // Text that is only whitespace ending in a newline, such as "\n" from the Enter key, is
        // cleared.
        if (text.endsWithNewLine()) clearText()
    }

    private var typingStoppedRunnable: Runnable? = null

    // The file data observed by update(), kept so its one observer can be removed when other data
    // comes and in clear().
    private var filePreviewCardData: LiveData<UploadableFile>? = null

    // A null value drops the preview card and resets fileState to NONE, which may turn the send
    // state back to None.
    private val filePreviewCardObserver = Observer<UploadableFile?> { file ->
        if (file != null) {
            fileState = file.status
            addFilePreviewCard(file)
        } else {
            filePreviewCard = null
            fileState = UploadStatus.NONE
        }
    }

    // Content descriptions and language are stored before initSendView, so a send component
    // created on this call gets them.
    override fun update(data: ChatInputData) {
        setAutocomplete(data.autocompleteProvider)
        updateInputStates(data)

        attachButtonContentDescription = data.attachButtonContentDescription
        attachMediaButtonContentDescription = data.attachMediaButtonContentDescription
        sendButtonContentDescription = data.sendButtonContentDescription
        activeComponentLanguage = data.activeComponentLanguage
        initSendView()

        // Observing the same data again adds nothing; new data replaces the old.
        data.filePreviewCardData?.let {
            if (it != filePreviewCardData) filePreviewCardData?.removeObserver(filePreviewCardObserver)
            filePreviewCardData = it
            it.observeForever(filePreviewCardObserver)
        }
        isFileUploadEnabled = data.uploadFileEnabled
        isMediaUploadEnabled = data.uploadMediaEnabled
        isEnabled = data.inputEnabled
        setAutocompleteEnabled(data.autocompleteEnabled)
        // A null onSend keeps the callback set earlier.
        data.onSend?.also {
            onSend = it
        }
        // Turning monitoring on creates the runnable only once, so a timer already posted stays
        // the same object that removeCallbacks can find.
        if (!data.typingMonitoringEnabled) {
            typingStoppedRunnable = null
        } else if (typingStoppedRunnable == null) {
            typingStoppedRunnable = Runnable { onInputEnd() }
        }
    }

    // The setter writes only when the text field has no hint yet, so it does not replace a hint
    // already shown.
    private var hint: CharSequence
        get() {
            return binding.inputView.hint ?: ""
        }
        set(value) {
            if (binding.inputView.hint == null) {
                binding.inputView.hint = value
            }
        }

    private fun updateInputStates(data: ChatInputData) {
        // An idle hint that is null or blank, such as "  ", is replaced by the type_message_here
        // string, and the result is written back into data.inputHints.
        hint = data.inputHints.idleHint.takeIf {
            !(it.isNullOrBlank())
        } ?: context.resources.getString(R.string.type_message_here)
        data.inputHints.idleHint = hint.toString()
        // Idle and None both show the idle hint; Send only gets the autocomplete flag.
        InputCmpState.Idle.update(hint.toString(), data.autocompleteEnabled)
        InputCmpState.None.update(InputCmpState.Idle.inputHint, data.autocompleteEnabled)
        InputCmpState.Send.setAutocompleteEnabled(data.autocompleteEnabled)
    }

    override fun updateUI() {
        chatUIConfig?.also {
            binding.inputFileUploadView.setImageDrawable(it.fileUploadIcon)
            binding.inputMediaUploadView.setImageDrawable(it.mediaUploadIcon)
            sendView?.setUIConfig(it.sendCmpUIConfig)
        }

        super.updateUI()
    }

    // Save state is delegated to the text field in both directions.
    override fun isSaveEnabled(): Boolean {
        return binding.inputView.isSaveEnabled
    }

    override fun setSaveEnabled(enabled: Boolean) {
        binding.inputView.isSaveEnabled = enabled
    }

    override fun getView(): View {
        return this
    }

    // The send component gets every state, even a repeated one; the text field is updated only for
    // a new state or when forceUpdate is set, and it stays enabled only in a passive state.
    private fun applyState(state: InputCmpState, forceUpdate: Boolean = false) {
        sendView?.applyState(state, forceUpdate)
        if (this.state == state && !forceUpdate) return
        this.state = state
        setAutocompleteEnabled(state.autocompleteEnabled)
        binding.inputView.run {
            isEnabled = InputCmpState.isPassiveState(state)
            imeOptions = state.imeOptions
            hint = state.inputHint
        }
    }

    // With no factory the card becomes null, which removes any previous card.
    private fun addFilePreviewCard(fileData: UploadableFile) {
        filePreviewCard = filePreviewCardCmpFactory?.create(context)?.apply {
            update(fileData)
        }

        // Dismissing tells the listener that the upload was canceled and resets the status on the
        // file object itself.
        filePreviewCard?.setOnDismissAction {
            inputListener?.uploadCanceled()
            fileData.status = UploadStatus.NONE
        }
    }

    // The component is created only once. If the factory is still null, a later update() tries
    // again.
    private fun initSendView() {
        if (sendView == null) {
            sendView = sendCmpFactory?.create(context)?.apply {
                chatUIConfig?.sendCmpUIConfig?.also { uiConfig ->
                    setUIConfig(SendUIConfig(context).apply {
                        sendImage = uiConfig.sendImage
                        sendText = uiConfig.sendText
                        textStyle = uiConfig.textStyle
                        altHint = uiConfig.altHint
                        sendContentDescription = sendButtonContentDescription ?: uiConfig.sendContentDescription
                        activeConfigLanguage = activeComponentLanguage
                    })
                }

                // Idle becomes Send while the field holds non-blank text, so the send button stays
                // active.
                setOnStateChange { state ->
                    val newState =
                        if (state == InputCmpState.Idle && !inputContent.isBlank()) InputCmpState.Send else state
                    this@ChatAutocompleteView.applyState(newState)
                    newState
                }

                setSendClickListener {
                    sendMessage()
                }

                // The dispatcher is copied when the component is created, so a later change here
                // does not reach it.
                noticeDispatcher = this@ChatAutocompleteView.noticeDispatcher
            }
        }
    }

    // The listener gets the text before it is cleared. onInputEnd runs first, so the blank-text
    // change caused by clearText finds no session to end.
    private fun sendMessage() {
        Log.d("ChatAutocompleteView", "send view was clicked")
        inputListener?.sendTriggered(inputContent)
        onInputEnd()
        clearText()
        binding.inputView.requestFocus()
    }

    private val inputContent: String
        get() = binding.inputView.text.toString()

    // Assigning only to non-empty text avoids an extra text change event.
    private fun clearText() {
        if (text.length > 0) {
            text = ""
        }
    }

    // This toggles visibility, not the enabled state.
    override fun enable(enable: Boolean) {
        this.visibility(enable)
    }

    override fun pause() {
        sendView?.pause()
        onInputEnd()
    }

    // inputEnded is reported before inputListener is set to null, so the listener still receives
    // it.
    override fun clear() {
        sendView?.clear()
        onInputEnd()
        inputListener = null
        listener = null
        super.clear()
        noticeDispatcher?.unregister(notifiable)
        noticeDispatcher = null
        filePreviewCardData?.removeObserver(filePreviewCardObserver)
        filePreviewCardData = null
    }

    // Enabling with text present gives Send; disabling, or an empty field, gives None.
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        binding.inputView.isEnabled = enabled
        applyPassiveState(enabled)
    }

    private fun applyPassiveState(isEnabled: Boolean) {
        applyState(
            if (isEnabled && text.length > 0) InputCmpState.Send else {
                InputCmpState.None
            }
        )
    }

    // While the view is disabled the state set by setEnabled is kept.
    private fun enableSend(enable: Boolean) {
        if (!isEnabled) return
        applyState(if (enable) InputCmpState.Send else InputCmpState.None)
    }

    // Any pending typing timer is canceled even when no session is open.
    private fun onInputEnd() {
        typingStoppedRunnable?.also {
            handler?.removeCallbacks(it)
        }
        if (inputStarted) {
            Log.d("userTyping", "onInputEnd: passing inputEnd event")
            inputListener?.inputEnded()
            inputStarted = false
        }
    }

    // A start during an open session reports only inputSourceChanged with the new method.
    private fun onInputStart(method: InputMethod) {
        if (!inputStarted) {
            Log.d("userTyping", "onInputStart: passing inputStart event, method = $method")
            inputListener?.inputStarted(method)
            inputStarted = true
        } else {
            inputListener?.inputSourceChanged(method)
        }
    }
}
