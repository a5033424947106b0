/*
 * Root UI configuration for the chat screen. It builds the sub-providers and shares its timestamp
 * and datestamp providers with chatElementsUIProvider. isEnabled answers feature queries by
 * preferring each sub-provider's own setting over the global flag. Property initializers run in
 * declaration order, so building chatElementsUIProvider forces the lazy timestamp and datestamp
 * providers during construction.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.daldario.cloud.integration.core.configuration.EnalabilityValidator
import com.daldario.cloud.ui.R

@Deprecated(message = "Will be removed in future release")
class ChatUIProvider(context: Context) : UIProvider<Unit, Unit, Unit>(), EnalabilityValidator {

    /**
     * Backed by the companion object, so every ChatUIProvider instance reads and writes the same
     * value.
     */
    var textStyleConfig: StyleConfig
        get() = Companion.textStyleConfig
        set(value) {
            Companion.textStyleConfig = value
        }

    /**
     * Although lazy, this is evaluated during construction by the chatElementsUIProvider
     * initializer.
     */
    val timestampUIProvider: TimestampUIProvider by lazy { TimestampUIProvider(context) }

    val datestampUIProvider: DatestampUIProvider by lazy {
        DatestampUIProvider(
            context
        )
    }

    val chatElementsUIProvider =
        ChatElementsUIProvider(context, datestampUIProvider, timestampUIProvider)

    val conversationDisconnectUIProvider = ChatBottomButtonUIProvider()

    val progressSpinnerUIProvider = ProgressSpinnerUIProvider()

    val filePreviewCardUIProvider = FilePreviewCardUIProvider()

    val noAvailableChatUIProvider = NoAvailableChatUIProvider()

    val chatInputUIProvider = ChatInputUIProvider(context)

    val typingUIProvider: TypingUIProvider by lazy { TypingUIProvider(context) }

    val queueCmpUIProvider: QueueCmpUIProvider by lazy { QueueCmpUIProvider(context) }

    val uploadsCmpUIProvider: UploadsbarCmpUIProvider by lazy { UploadsbarCmpUIProvider(context) }

    /**
     * Created on first access, for example the first isEnabled query for "chatbar" or
     * "endLiveChatSupport".
     */
    val chatBarCmpUiProvider: ChatBarCmpUIProvider by lazy { ChatBarCmpUIProvider(context) }

    val fastScrollUIProvider: FastScrollUIProvider by lazy { FastScrollUIProvider() }

    /**
     * mutate gives this drawable its own state, so later changes to it do not affect other
     * drawables from the same source.
     */
    var chatBackground: Drawable? =
        ColorDrawable(ContextCompat.getColor(context, R.color.chat_back)).mutate()

    override var overrideFactory: Unit = Unit

    /**
     * Runs after the property initializers. It overwrites the companion style with size 16 and
     * colorPrimaryDark, so constructing any instance resets the style for all instances.
     */
    init {
        textStyleConfig = StyleConfig(
            16,
            ContextCompat.getColor(context, R.color.colorPrimaryDark)
        )
    }

    /**
     * Returns the UI side enable state of [name], falling back to [globalFlag] when the UI
     * configuration leaves it unset, or null when [name] is not handled here.
     */
    override fun isEnabled(name: String, globalFlag: Boolean?, flagIsFinal: Any?): Boolean? =
        when (name) {
            "endLiveChatSupport" -> globalFlag?.let {
                // The UI value wins when it is set, otherwise the global flag is used. Examples:
                // ui=false, global=true gives false; ui=null, global=true gives true; global=null
                // gives the UI value, which may be null.
                chatBarCmpUiProvider.uiConfig.endLiveChatSupport ?: it
            } ?: chatBarCmpUiProvider.uiConfig.endLiveChatSupport

            "TimestampDisplay" -> globalFlag?.let {
                // Same pattern applies here. The "typingIndication" case below ignores globalFlag
                // and returns typingUIProvider.enabled.
                timestampUIProvider.uiConfig.enabled ?: it
            } ?: timestampUIProvider.uiConfig.enabled

            "DatestampDisplay" -> globalFlag?.let {
                datestampUIProvider.uiConfig.enabled ?: it
            } ?: datestampUIProvider.uiConfig.enabled

            "typingIndication" -> typingUIProvider.enabled

            "ChatFastScroll" -> globalFlag?.let {
                fastScrollUIProvider.uiConfig.enabled ?: it
            } ?: fastScrollUIProvider.uiConfig.enabled

            "chatbar" -> globalFlag?.let {
                chatBarCmpUiProvider.uiConfig.enabled ?: it
            } ?: chatBarCmpUiProvider.uiConfig.enabled

            else -> null
        }

    companion object {
        /**
         * Holds the default StyleConfig until the first instance's init replaces it.
         */
        internal var textStyleConfig: StyleConfig = StyleConfig()
    }
}
