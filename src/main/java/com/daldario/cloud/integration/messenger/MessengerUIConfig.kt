package com.daldario.cloud.integration.messenger

/**
 * How the messages of the messenger chat look: the agent's (incoming), the user's (outgoing) and the system's.
 */
class MessengerUIConfig {
    var incomingUI: MessageConfig = MessageConfig()
    var outgoingUI: MessageConfig = MessageConfig()
    var systemUI: MessageConfig = MessageConfig()
}

/**
 * Colours (as "#rrggbb" or "#aarrggbb"), font size and avatar of one kind of message.
 */
class MessageConfig {
    var enableAvatar: Boolean = false
    var messageFontColor: String? = null
    var messageColor: String? = null
    var progressBarColor: String? = null
    var messageFontSize: Int = 14
}
