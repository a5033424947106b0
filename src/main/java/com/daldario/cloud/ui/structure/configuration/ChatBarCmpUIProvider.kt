/*
 * Builds the chat bar's view provider and wraps it in a ChatbarComponent. Construction seeds
 * uiConfig from the feature defaults and registers a base config action. create() asks
 * overrideFactory for a view provider and then runs configure on it. internal_getChatBarComponent
 * goes through create(), so replacing overrideFactory changes the view for every later call.
 */
package com.daldario.cloud.ui.structure.configuration

import android.content.Context

import com.daldario.cloud.ui.components.ChatbarComponent
import com.daldario.cloud.ui.views.ChatbarCmpAdapter
import com.daldario.cloud.ui.views.ChatbarViewImp

@Deprecated(message = "Will be removed in future release")
class ChatBarCmpUIProvider(context: Context) :
    UIProvider<ChatBarCmpUIProvider.ChatBarFactory, ChatbarCmpAdapter, Unit>() {

    /**
     * Both flags are read from the feature defaults once, when the provider is constructed. Later
     * changes to those defaults do not reach this instance.
     */
    var uiConfig: ChatbarCmpConfig =
        ChatbarCmpConfig(UiConfigurations.FeaturesDefaults.isEnabled("chatbar")).also {
            it.endLiveChatSupport =
                UiConfigurations.FeaturesDefaults.isEnabled("endLiveChatSupport")
        }

    init {
        setBaseConfig(action = ChatBarCmpBaseConfigAction(context))

    }

    override var overrideFactory: ChatBarFactory = ChatBarFactory.Default()

    fun internal_getChatBarComponent(context: Context) =
        ChatbarComponent(context, create(context))

   internal fun create(context: Context): ChatbarComponent.ChatbarViewProvider {
        // configure runs on whatever the factory returns, so a custom factory's view still gets
        // the provider's configuration.
        return overrideFactory.create(context).also {
            configure(it)
        }
    }

    interface ChatBarFactory {
        /**
         * Default body delegates to Default, so an implementer who overrides nothing still gets a
         * ChatbarViewImp.
         */
        fun create(context: Context): ChatbarComponent.ChatbarViewProvider =
            Default().create(context)

        class Default : ChatBarFactory {
            override fun create(context: Context): ChatbarComponent.ChatbarViewProvider {
                return ChatbarViewImp(context)
            }
        }
    }
}
