/*
 * Loads a messenger deployment configuration and turns it into chat settings, optionally filling
 * in localized UI strings. load checks the account type and fetches the config through the
 * transport. It runs the parser, then passes the result through localizeSettings. Every failure
 * comes back as a Result failure wrapping an ErrorException built by onError. checkAvailability
 * runs load in a coroutine and delivers the outcome on the main dispatcher. The companion builds a
 * placeholder DeploymentConfig and maps a DeploymentConfig onto MessengerSettings with fixed
 * message colours and font sizes.
 */
package com.daldario.cloud.integration.messenger

import com.daldario.cloud.core.model.Parser
import com.daldario.cloud.core.utils.ErrorException
import com.daldario.cloud.core.utils.IOScope
import com.daldario.cloud.core.utils.NRError
import com.daldario.cloud.core.utils.contrastHexColor
import com.daldario.cloud.integration.core.AccountInfo
import com.daldario.cloud.integration.core.configuration.ChatSettings
import com.daldario.cloud.integration.messenger.translations.TranslationsRepository
import com.daldario.cloud.integration.utils.AvailabilityResult
import com.daldario.cloud.integration.utils.ChatAvailabilityProvider
import com.daldario.cloud.messenger.transport.core.MessengerTransportSDK
import com.daldario.cloud.messenger.transport.shyrka.receive.Apps
import com.daldario.cloud.messenger.transport.shyrka.receive.Auth
import com.daldario.cloud.messenger.transport.shyrka.receive.Conversations
import com.daldario.cloud.messenger.transport.shyrka.receive.DeploymentConfig
import com.daldario.cloud.messenger.transport.shyrka.receive.FileUpload
import com.daldario.cloud.messenger.transport.shyrka.receive.JourneyEvents
import com.daldario.cloud.messenger.transport.shyrka.receive.LauncherButton
import com.daldario.cloud.messenger.transport.shyrka.receive.Messenger
import com.daldario.cloud.messenger.transport.shyrka.receive.Mode
import com.daldario.cloud.messenger.transport.shyrka.receive.Styles
import com.daldario.cloud.messenger.transport.util.Vault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This class represents the default implementation for loading messenger.
 *
 **/
class DefaultMessengerLoadStrategy(
    private val translationsRepository: TranslationsRepository? = null
) : MessengerLoadStrategy, ChatAvailabilityProvider {
    /**
     * Defaults to DeploymentConfigParser. If it is set to null, load always fails with reason
     * "Unknown". A replacement must produce MessengerSettings, because load casts the parsed
     * result to that type outside any try block.
     */
    override var parser: Parser<Any, ChatSettings>? = DeploymentConfigParser()

    /**
     * When this is null, load builds a new transport from the account's configuration on every
     * call instead of reusing one.
     */
    override var messengerTransport: MessengerTransportSDK? = null

    /**
     * A non-MessengerAccount fails with "client_error". Transport errors fail with
     * "exception_error". A null parse result fails with "Unknown". Success carries the parsed
     * settings, localized when a repository is present.
     */
    override suspend fun load(account: AccountInfo): Result<ChatSettings> {
        val messengerAccount = account as? MessengerAccount ?: return onError(
            reason = "client_error",
            message = "MessengerAccount was expected"
        )
        // Any exception from constructing the transport or fetching the config is mapped to the
        // same failure. Only the formatted ConfigurationLoadError message is kept, not the caught
        // exception.
        val config = try {
            // Without a configured transport a temporary one with empty vault keys is used
            (messengerTransport
                ?: MessengerTransportSDK(
                    configuration = messengerAccount.configuration(),
                    vault = object : Vault(Vault.Keys("", "", "", "", "")) {
                        // The temporary vault is a no-op: stores and removals are ignored, and
                        // fetch always returns null, so nothing persists between calls.
                        override fun store(key: String, value: String) {}
                        override fun fetch(key: String): String? = null
                        override fun remove(key: String) {}
                    }
                )).fetchDeploymentConfig()
        } catch (ex: Exception) {
            return onError(
                reason = "exception_error",
                message = InternalError.ConfigurationLoadError.format()
            )
        }
        // The parser receives the raw DeploymentConfig as Any. A null parser and a null parse
        // result both lead to the same error branch.
        val chatSettings = parser?.parse(config)
        return if (chatSettings != null) {
            // Localization runs only on the success path. Its suspend calls are not inside the
            // try, so repository errors propagate to the caller.
            Result.success(localizeSettings(chatSettings as MessengerSettings, messengerAccount))
        } else {
            onError(
                reason = "Unknown",
                message = "Something went wrong while fetching configurations"
            )
        }
    }

    /**
     * Tries to load configuration.
     * In either case the callback will be called on the MAIN thread.
     * In case of the failure, the exception is presented in as reported in the load method
     *
     * @param account account information to make the call
     * @param callback a callback to be notified about result (in the main thread)
     */
    override fun checkAvailability(account: AccountInfo, callback: (AvailabilityResult) -> Unit) {
        // Fire-and-forget: checkAvailability returns before load finishes, and the callback runs
        // later from the launched coroutine.
        IOScope().launch {
            val result = load(account)
            // A Result is either a failure or a success, so exactly one of these two blocks
            // invokes the callback.
            result.exceptionOrNull()?.let { exception ->
                withContext(Dispatchers.Main) {
                    notifyFailure(callback, account, exception)
                }
            }
            if (result.isSuccess) {
                // getOrNull is non-null here because isSuccess was checked, and the value is a
                // ChatSettings since load returns Result<ChatSettings>.
                val chatSettings = result.getOrNull() as ChatSettings
                withContext(Dispatchers.Main) {
                    notifySuccess(callback, account, chatSettings)
                }
            }
        }
    }

    /**
     * Returns the settings unchanged when no repository was supplied. Otherwise it mutates the
     * same instance in place, setting activeLanguage and branding, and returns it.
     */
    private suspend fun localizeSettings(
        settings: MessengerSettings,
        account: MessengerAccount
    ): MessengerSettings {
        val repository = translationsRepository ?: return settings
        // The account's language is honoured only if the deployment lists it. With languages
        // ["en-us", "fr"], a requested "fr" calls load("fr", "en-us", domain). A requested "de" or
        // a non-String value gives null and calls load("en-us", domain = ...). A null languages
        // list rejects every request.
        val languages = settings.languages.orEmpty()
        // Falls back to "en-us" when the deployment declares no default language.
        val defaultLanguage = settings.defaultLanguage ?: "en-us"
        val requestedLanguage = (account.info.extraData["language"] as? String)
            ?.takeIf { it in languages }

        val response = if (requestedLanguage == null) {
            repository.load(defaultLanguage, domain = account.domain)
        } else {
            repository.load(requestedLanguage, defaultLanguage, account.domain)
        }

        // The active language is whatever the repository reports back, which may differ from the
        // language requested.
        settings.activeLanguage = response.language
        // Branding is replaced wholesale, not merged. Every key is always present, and a key maps
        // to null when its response section or field is missing.
        settings.branding = mapOf(
            "startConversationMessage" to response.conversations?.startConversationMessage,
            "conversationStartedMessage" to response.conversations?.conversationStartedMessage,
            "inputMessagePlaceholder" to response.conversations?.inputMessagePlaceholder,
            "conversationRecoveryFailure" to response.conversations?.conversationRecoveryFailure,
            "conversationHasEnded" to response.conversations?.conversationHasEnded,
            "startNewConversation" to response.conversations?.startNewConversation,
            "conversationHasResumed" to response.conversations?.conversationHasResumed,
            "startNew" to response.conversations?.startNew,
            "resumeConversation" to response.conversations?.resumeConversation,
            "startNewConversationError" to response.conversations?.startNewConversationError,
            "attachPhoto" to response.attachments?.attachPhoto,
            "attachVideo" to response.attachments?.attachVideo,
            "attachMedia" to response.attachments?.attachMedia,
            "attachFile" to response.attachments?.attachFile,
            "settings" to response.commons?.settings,
            "cancel" to response.commons?.cancel,
            "cameraPermissionsDialogTitle" to response.permissions?.cameraPermissionsDialogTitle,
            "cameraPermissionsDialogBody" to response.permissions?.cameraPermissionsDialogBody,
            "attachButton" to response.attachments?.attachButton,
            "attachError" to response.attachments?.attachError,
            "image" to response.attachments?.image,
            "audio" to response.attachments?.audio,
            "video" to response.attachments?.video,
            "document" to response.attachments?.document,
            "file" to response.attachments?.file,
            "attaching" to response.attachments?.attaching,
            "attached" to response.attachments?.attached,
            "removeFile" to response.attachments?.removeFile,
            "preparing" to response.commons?.preparing,
            "send" to response.commons?.send,
            "pending" to response.commons?.pending,
            "sent" to response.commons?.sent,
            "delivered" to response.commons?.delivered,
            "deliveryError" to response.commons?.deliveryError,
            "scrollToTheBottom" to response.commons?.scrollToTheBottom,
            "typingIndicator" to response.commons?.typingIndicator,
            "attachMediaButton" to response.attachments?.attachMediaButton,
            "retryDownload" to response.attachments?.retryDownload,
            "userMessageAccessibilityPrefix" to response.commons?.userMessageAccessibilityPrefix,
            "agentMessageAccessibilityPrefix" to response.commons?.agentMessageAccessibilityPrefix
        )
        return settings
    }

    /**
     * The error category is always "configuration_error". Only the reason and message vary between
     * failure paths.
     */
    private fun onError(reason: String, message: String): Result<Nothing> {
        return Result.failure(
            ErrorException(
                NRError(
                    "configuration_error",
                    reason,
                    message
                )
            )
        )
    }

    companion object {
        @JvmStatic
        fun dummyDeploymentConfig(
            languages: List<String> = listOf(),
            defaultLanguage: String = "en-us",
            conversationAutostartEnabled: Boolean = false
        ): DeploymentConfig =
            DeploymentConfig(
                organizationId = "",
                deploymentId = "",
                languages = languages,
                defaultLanguage = defaultLanguage,
                version = "",
                messenger = Messenger(
                    enabled = true,
                    apps = Apps(
                        conversations = Conversations(
                            displayName = "",
                            showAgentTypingIndicator = true,
                            showUserTypingIndicator = true,
                            autoStart = Conversations.AutoStart(
                                enabled = conversationAutostartEnabled
                            )
                        )
                    ),
                    styles = Styles(primaryColor = "#ff0000"),
                    launchButton = LauncherButton("none"),
                    fileUpload = FileUpload(null, emptyList<Mode>())
                ),
                journeyEvents = JourneyEvents(enabled = false),
                status = DeploymentConfig.Status.Active,
                auth = Auth(enabled = false)
            )

        /**
         * Only the fields set below are copied from the config. Everything else keeps whatever
         * MessengerSettings() initializes it to.
         */
        fun DeploymentConfig.toMessengerConfig(): MessengerSettings =
            MessengerSettings().apply {
                // Messenger is enabled only when both conditions hold. For example, an Active
                // deployment whose messenger.enabled is false yields false.
                this.enabled = status == DeploymentConfig.Status.Active && messenger.enabled
                // Assumes MessengerSettings creates its uiSettings as a MessengerUIConfig. Any
                // other type makes this cast throw.
                val uiConfig = this.uiSettings as MessengerUIConfig
                val enableAvatar = false
                // Incoming messages use a fixed "#ececec" bubble, with the font colour derived
                // from it via contrastHexColor. Only the progress bar follows the deployment's
                // primary colour.
                uiConfig.incomingUI = MessageConfig().apply {
                    this.enableAvatar = enableAvatar
                    messageFontColor = "#ececec".contrastHexColor
                    messageColor = "#ececec"
                    progressBarColor = messenger.styles.primaryColor
                    messageFontSize = 14
                }
                // Outgoing bubbles take the primary colour, and their text colour is derived from
                // that same colour so it tracks the chosen style.
                uiConfig.outgoingUI = MessageConfig().apply {
                    this.enableAvatar = enableAvatar
                    messageFontColor = messenger.styles.primaryColor.contrastHexColor
                    messageColor = messenger.styles.primaryColor
                    messageFontSize = 14
                }
                // System messages get fixed colours and a smaller 12 size. enableAvatar is not set
                // here, unlike the other two configs.
                uiConfig.systemUI = MessageConfig().apply {
                    messageColor = "#00000000"
                    messageFontColor = "#99000000"
                    messageFontSize = 12
                }

                this.agentTypingIndicatorEnabled = messenger.apps.conversations.showAgentTypingIndicator
                this.userTypingIndicatorEnabled = messenger.apps.conversations.showUserTypingIndicator
                this.conversationAutoStartEnabled = messenger.apps.conversations.autoStart.enabled
                this.authenticationEnabled = auth.enabled
                this.clearConversationEnabled = messenger.apps.conversations.conversationClear.enabled
                // The this@toMessengerConfig qualifier is required. Inside apply, an unqualified
                // defaultLanguage or languages would resolve to MessengerSettings' own property
                // and assign it to itself.
                this.defaultLanguage = this@toMessengerConfig.defaultLanguage
                this.languages = this@toMessengerConfig.languages
            }
    }
}
