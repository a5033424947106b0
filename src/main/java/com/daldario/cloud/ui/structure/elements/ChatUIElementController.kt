/*
 * Serves the UIElementController contract from a configuration repository and two callbacks:
 * styles, formats and feature flags come from the repository, events go to one callback, and text
 * lookups go to the other.
 */
package com.daldario.cloud.ui.structure.elements

import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.integration.messenger.translations.TranslationsKeys
import com.daldario.cloud.ui.structure.configuration.ChatElementsUIProvider
import com.daldario.cloud.ui.structure.configuration.ChatUIProvider
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.structure.configuration.DatestampFormatFactory
import com.daldario.cloud.ui.structure.configuration.StyleConfig
import com.daldario.cloud.ui.structure.configuration.TimestampStyle
import com.daldario.cloud.ui.utils.toTranslationKeyMap
import com.daldario.cloud.ui.viewholder.controllers.UIElementController

@Deprecated(message = "Will be removed in future release")
internal class ChatUIElementController internal constructor(
    val configurationRepository: ConfigurationRepository<*>,
    val onHandleEvent: (Event) -> Unit,
    private val onProvide: (String, String?) -> String
) : UIElementController {

    /**
     * Read once at construction, so if the repository later returns a different UI configuration,
     * this controller keeps using the old one.
     */
    private val chatUIProvider: ChatUIProvider = configurationRepository.uiConfiguration

    /**
     * Resolved on first access rather than at construction.
     */
    override val elementUIProvider: ChatElementsUIProvider by lazy {
        chatUIProvider.chatElementsUIProvider
    }

    override fun isEnabled(feature: String, defaultValue: Boolean): Boolean {
        // Only an explicit true counts as enabled, so a null or false result both give false.
        return configurationRepository.isEnabled<Any>(
            feature,
            defaultValue,
            null
        ) == true
    }

    override fun getDatestampFormatFactory(): DatestampFormatFactory =
        chatUIProvider.datestampUIProvider.uiConfig.datestampFormatFactory

    override fun getTextStyleConfig(): StyleConfig {
        return chatUIProvider.textStyleConfig
    }

    override fun getTimestampStyle(): TimestampStyle {
        return chatUIProvider.timestampUIProvider.uiConfig.style
    }

    /**
     * The name is dropped and only the event reaches the callback.
     */
    override fun handleEvent(name: String, event: Event) {
        onHandleEvent(event)
    }

    override fun provide(input: String): String {
        return onProvide(input, null)
    }

    override fun provide(id: String, fallback: String?): String {
        return onProvide(id, fallback)
    }

    override fun getReadmoreThreshold(sourceLength: Int): Int {
        // Example: with a threshold of 200, a 150-character source gives 0, meaning no read-more,
        // and a 300-character source gives 200; a null threshold also gives 0.
        return elementUIProvider.incomingUIProvider.readmoreUIProvider.readmoreConfig.threshold?.let {
            if (sourceLength < it) null else it
        } ?: 0
    }

    override fun getBrandingMap(): Map<TranslationsKeys, String> = configurationRepository.chatSettings.branding.toTranslationKeyMap()
}
