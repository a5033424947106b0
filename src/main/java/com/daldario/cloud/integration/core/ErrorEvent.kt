package com.daldario.cloud.integration.core

import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.core.utils.NRError

/**
 * An error passed to the listener as an event.
 */
class ErrorEvent(val error: NRError) : Event("error", error)
