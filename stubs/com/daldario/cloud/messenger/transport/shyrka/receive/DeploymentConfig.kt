// Stand-in for the chat vendor's messenger transport (not served by any registry): the deployment configuration the chat service serves.
package com.daldario.cloud.messenger.transport.shyrka.receive

import org.json.JSONObject

data class DeploymentConfig(
    val organizationId: String,
    val deploymentId: String,
    val languages: List<String>,
    val defaultLanguage: String,
    val version: String,
    val messenger: Messenger,
    val journeyEvents: JourneyEvents,
    val status: Status = Status.Active,
    val auth: Auth = Auth(enabled = false)
) {
    enum class Status { Active, Inactive }

    companion object {
        /** Reads the service's JSON; a missing section gets the same defaults as the classes below. */
        fun fromJson(json: JSONObject): DeploymentConfig {
            val messenger = json.optJSONObject("messenger") ?: JSONObject()
            val conversations = messenger.optJSONObject("apps")?.optJSONObject("conversations") ?: JSONObject()
            val fileUpload = messenger.optJSONObject("fileUpload") ?: JSONObject()
            val languages = json.optJSONArray("languages")
            val modes = fileUpload.optJSONArray("modes")
            return DeploymentConfig(
                organizationId = json.optString("organizationId"),
                deploymentId = json.getString("id"),
                languages = languages?.let { array -> (0 until array.length()).map { array.getString(it) } } ?: emptyList(),
                defaultLanguage = json.optString("defaultLanguage", "en-us"),
                version = json.optString("version"),
                messenger = Messenger(
                    enabled = messenger.optBoolean("enabled"),
                    apps = Apps(
                        Conversations(
                            displayName = conversations.optString("displayName"),
                            showAgentTypingIndicator = conversations.optBoolean("showAgentTypingIndicator"),
                            showUserTypingIndicator = conversations.optBoolean("showUserTypingIndicator"),
                            autoStart = Conversations.AutoStart(
                                conversations.optJSONObject("autoStart")?.optBoolean("enabled") ?: false
                            ),
                            conversationClear = Conversations.ConversationClear(
                                conversations.optJSONObject("conversationClear")?.optBoolean("enabled") ?: false
                            )
                        )
                    ),
                    styles = Styles(messenger.optJSONObject("styles")?.optString("primaryColor", "#000000") ?: "#000000"),
                    launchButton = LauncherButton(messenger.optJSONObject("launcherButton")?.optString("visibility", "On") ?: "On"),
                    fileUpload = FileUpload(
                        if (fileUpload.has("enableAttachments")) fileUpload.getBoolean("enableAttachments") else null,
                        modes?.let { array ->
                            (0 until array.length()).map { array.getJSONObject(it) }.map { mode ->
                                val types = mode.optJSONArray("fileTypes")
                                Mode(
                                    types?.let { t -> (0 until t.length()).map { t.getString(it) } } ?: emptyList(),
                                    mode.optLong("maxFileSizeKB")
                                )
                            }
                        } ?: emptyList()
                    )
                ),
                journeyEvents = JourneyEvents(json.optJSONObject("journeyEvents")?.optBoolean("enabled") ?: false),
                status = if (json.optString("status", "Active") == "Active") Status.Active else Status.Inactive,
                auth = Auth(json.optJSONObject("auth")?.optBoolean("enabled") ?: false)
            )
        }
    }
}

data class Messenger(
    val enabled: Boolean,
    val apps: Apps,
    val styles: Styles,
    val launchButton: LauncherButton,
    val fileUpload: FileUpload
)

data class Apps(val conversations: Conversations)

data class Conversations(
    val displayName: String,
    val showAgentTypingIndicator: Boolean,
    val showUserTypingIndicator: Boolean,
    val autoStart: AutoStart = AutoStart(),
    val conversationClear: ConversationClear = ConversationClear()
) {
    data class AutoStart(val enabled: Boolean = false)
    data class ConversationClear(val enabled: Boolean = false)
}

data class Styles(val primaryColor: String)

data class LauncherButton(val visibility: String)

data class FileUpload(val enableAttachments: Boolean? = null, val modes: List<Mode> = emptyList())

data class Mode(val fileTypes: List<String> = emptyList(), val maxFileSizeKB: Long = 0L)

data class JourneyEvents(val enabled: Boolean)

data class Auth(val enabled: Boolean)
