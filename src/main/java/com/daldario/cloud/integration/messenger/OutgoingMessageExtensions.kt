package com.daldario.cloud.integration.messenger

import com.daldario.cloud.core.utils.log

/**
 * Simple log function that returns a string with basic important information about Message object for logging printing
 */
fun OutgoingMessage.log(length: Int = 30) = this.message.text.log(length)
