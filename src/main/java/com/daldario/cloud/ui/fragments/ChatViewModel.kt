/*
 * Keeps a chat repository and a map of configuration repositories per statement scope in LiveData,
 * builds and caches one UI element controller per scope, passes controller events on to event
 * observers, and resolves branding text through the active configuration. Configurations enter
 * through storeScopeConfiguration. The observer set by manageScopeConfigurationChanges then drops
 * or rebuilds cached controllers and makes a newly put configuration active. chatRepository must
 * be assigned before any chat accessor is used.
 */
package com.daldario.cloud.ui.fragments

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.daldario.cloud.core.model.StatementScope
import com.daldario.cloud.core.utils.Event
import com.daldario.cloud.ui.adapter.ChatRepository
import com.daldario.cloud.ui.structure.configuration.ConfigurationRepository
import com.daldario.cloud.ui.structure.elements.ChatElement
import com.daldario.cloud.ui.structure.elements.ChatUIElementController
import com.daldario.cloud.ui.structure.elements.ElementControllerFactory
import com.daldario.cloud.ui.utils.HashMapLiveData
import com.daldario.cloud.ui.utils.RecordHashMap
import com.daldario.cloud.ui.utils.RecordList
import com.daldario.cloud.ui.utils.RecordListLiveData
import com.daldario.cloud.ui.utils.SingleLiveData
import com.daldario.cloud.ui.viewholder.controllers.UIElementController

@Deprecated("Will be removed in a future release")
class ChatViewModel: ViewModel() {

    private val liveChatRepository by lazy { MutableLiveData<ChatRepository>() }
    /**
     * Filled by produceController and pruned by the configuration-change handler, so a scope
     * reuses its controller until its configuration changes.
     */
    internal val controllers: HashMap<StatementScope, UIElementController> = hashMapOf()
    private val eventData = SingleLiveData<Event>()

    var elementControllerFactory: ElementControllerFactory = object : ElementControllerFactory {

        // Returns the cached controller if there is one; otherwise it builds one that calls back
        // into this view model's event and branding methods, and caches it. For example, a scope
        // with no stored configuration, while an active one is set, gets a controller over the
        // active configuration.
        override fun produceController(scope: StatementScope): UIElementController {
            val controller = controllers[scope]
            if (controller != null) {
                return controller
            } else {
                // Scope configuration first, then the active one, then a default configuration.
                val repository: ConfigurationRepository<*> = liveConfigurationRepositoryMap.value?.get(scope) ?: activeConfigurationRepository.value ?: ConfigurationRepository<Any>()
                val ui = ChatUIElementController(repository, { event -> this@ChatViewModel.onHandleEvent(event) }, { key, fallback -> this@ChatViewModel.requestBranding(key, fallback) })
                controllers[scope] = ui
                return ui
            }
        }

    }

    private val liveConfigurationRepositoryMap = HashMapLiveData<StatementScope, ConfigurationRepository<*>>()
    internal val activeConfigurationRepository: MutableLiveData<ConfigurationRepository<*>> = MutableLiveData()

    /**
     * Reading this before a repository is assigned throws from the non-null assertion.
     */
    var chatRepository: ChatRepository
        get() = liveChatRepository.value!!
        set(value) = run { liveChatRepository.value = value }

    private val liveChatData: RecordListLiveData<ChatElement>
        get() = chatRepository.liveChatData

    fun observeChatChanges(owner: LifecycleOwner, observer: Observer<RecordList<ChatElement>>? = null) {
        // Passing no observer detaches every chat-data observer of this owner.
        observer?.let { liveChatData.observe(owner, it) } ?: liveChatData.removeObservers(owner)
    }

    fun observeRepositoryChanges(owner: LifecycleOwner, observer: Observer<ChatRepository>? = null) {
        observer?.let { liveChatRepository.observe(owner, it) } ?: liveChatRepository.removeObservers(owner)
    }

    fun removeChatObserver(observer: Observer<RecordList<ChatElement>>) = liveChatData.removeObserver(observer)

    val chatData: List<ChatElement>
        get() = chatRepository.liveChatData.value ?: emptyList()

    fun loadPrecedingChatData() = chatRepository.loadPrecedingChatData.invoke()

    fun onHandleEvent(event: Event) {
        eventData.value = event
    }

    fun observeEventHandling(owner: LifecycleOwner, observer: Observer<Event>) = eventData.observe(owner, observer)

    /**
     * Returns key itself when there is no active configuration, no chat settings, or no
     * translation; fallback is only handed to translate.
     */
    fun requestBranding(key: String, fallback: String?): String {
        activeConfigurationRepository.value?.chatSettings?.let {
            return it.translate(key, fallback) ?: key
        }
        return key
    }

    fun storeScopeConfiguration(scope: StatementScope, configurationRepository: ConfigurationRepository<*>) {
        liveConfigurationRepositoryMap.put(scope, configurationRepository)
    }

    fun removeScopeConfiguration(scope: StatementScope) {
        liveConfigurationRepositoryMap.remove(scope)
    }

    fun manageScopeConfigurationChanges(owner: LifecycleOwner, observer: Observer<RecordHashMap<StatementScope, ConfigurationRepository<*>>>? = null) {
        // Removing this owner's earlier observers first means a repeat call replaces the handler
        // instead of adding a second one.
        liveConfigurationRepositoryMap.removeObservers(owner)
        liveConfigurationRepositoryMap.observe(owner) { requestStoreHashMap ->
            requestStoreHashMap?.lastActionRecord?.let {
                val (action, scope) = it
                when (action) {
                    "clear" -> {
                        controllers.clear()
                    }
                    "put" -> {
                        scope?.let {
                            controllers.remove(scope)
                            elementControllerFactory.produceController(scope)
                            activeConfigurationRepository.value = (requestStoreHashMap[scope])
                        }
                    }
                    "remove" -> scope?.let { controllers.remove(scope) }
                }
            }
            observer?.onChanged(requestStoreHashMap)
        }
    }

    fun removeConfigurationObserver(observer: Observer<ConfigurationRepository<*>>) {
        activeConfigurationRepository.removeObserver(observer)
    }

    fun observeActiveConfiguration(owner: LifecycleOwner, observer: Observer<ConfigurationRepository<*>>? = null) {
        activeConfigurationRepository.removeObservers(owner)
        observer?.let { activeConfigurationRepository.observe(owner, it) }
    }

    fun clear() {
        // Clears the current map contents in place; does nothing while the map holds no value.
        liveConfigurationRepositoryMap.value?.clear()
    }

    fun releaseRepository() = chatRepository.destruct()

}
