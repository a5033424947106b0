package com.daldario.cloud.integration.messenger.attachment

/**
 * Represents the result processor.
 */
@Deprecated("Will be removed in a future release")
interface ResultProcessor<R, F> {
  /**
   * The callback to be called when the network operation is successful.
   */
  val onSuccess: (R) -> Unit

  /**
   * The callback to be called when the network operation failed.
   */
  val onFailure: (F) -> Unit
}
