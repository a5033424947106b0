/*
 * Processor state that asks for the camera flash to be set to requestedState.
 */
package com.ixrerex.core.extraction.docfinder.processor.flash

import com.ixrerex.core.processor.ProcessorState
import com.ixrerex.sdk.enums.IxrerexFlashState

sealed interface FlashProcessorState : ProcessorState {

    data class Flash(val requestedState: IxrerexFlashState) : FlashProcessorState

}
