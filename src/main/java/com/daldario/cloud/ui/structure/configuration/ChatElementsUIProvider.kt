/*
 * Groups the per-element UI providers used for chat items. The incoming and outgoing providers
 * receive the same timestampUIProvider. The datestamp provider is kept and exposed, and the
 * factory supplies the progress item layout.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context
import android.view.View

import com.daldario.cloud.ui.R
import com.daldario.cloud.ui.viewholder.ProgressViewHolder
import com.daldario.cloud.ui.viewholder.base.ChatComponentViewHolder

@Deprecated(message = "Will be removed in future release")
class ChatElementsUIProvider(
    context: Context,
    private val datestampUIProvider: DatestampUIProvider = DatestampUIProvider(context),
    timestampUIProvider: TimestampUIProvider = TimestampUIProvider(context),
) :
    UIProvider<ChatElementsUIProvider.ChatElementsFactory, Unit, Unit>() {

    override var overrideFactory: ChatElementsFactory = ChatElementsFactory.Defaults()

    /**
     * The incoming and outgoing providers hold the same timestampUIProvider instance.
     */
    val incomingUIProvider = IncomingElementUIProvider(context, timestampUIProvider)

    val outgoingUIProvider = OutgoingElementUIProvider(context, timestampUIProvider)

    val systemUIProvider = SystemElementUIProvider(context)

    val dividedSystemUIProvider = DividedSystemElementUIProvider(context)

   fun internal_getDatestampUIProvider() = datestampUIProvider

    fun internal_getProgressViewHolder(view: View): ChatComponentViewHolder =
        ProgressViewHolder(view)

    interface ChatElementsFactory {
        // Defaults overrides nothing, so it returns this progress layout.
        fun waitingProgressInfo(): ViewInfo = ViewInfo(R.layout.progress_item_viewholder)

        class Defaults : ChatElementsFactory
    }
}
