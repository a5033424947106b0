package com.daldario.cloud.integration.messenger

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * FailReason defines the reason why a failure event was sent from the transport layer.
 */
@Deprecated("Will be removed in a future release")
@Retention(AnnotationRetention.RUNTIME)
annotation class FailReason(val name: String)
