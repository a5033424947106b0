package com.daldario.cloud.integration.core

import com.daldario.cloud.core.utils.getAs

/**
 * Information about current session.
 */
@Deprecated("Will be removed in a future release")
open class SessionInfo(var id: String = "") {

    /**
     * Extra data of different objects associated with this session.
     */
    val extraData = mutableMapOf<String, Any>()
    /**
     * This map is internal, so outside code reaches it only through getConfiguration,
     * addConfigurations and removeConfiguration.
     */
    internal val configurations = mutableMapOf<String, Any>()

    /**
     * Trying to get extra data associated with this session by key.
     * Cast value to T type.
     */
    fun <T> getExtraData(dataKey: String): T? = extraData[dataKey].getAs()

    /**
     * Trying to get configuration associated with this session by key.
     * Cast value to T type.
     */
    fun <T> getConfiguration(key: String): T? = configurations[key].getAs()

    /**
     * Associate extra data with this session.
     */
    fun addExtraData(vararg data: Pair<String, Any>) {
        // An existing key is replaced. If a key repeats within data, the last pair wins.
        extraData.putAll(data)
    }

    /**
     * Associate configurations with this session.
     */
    fun addConfigurations(vararg data: Pair<String, Any>) = apply { configurations.putAll(mapOf(*data)) }

    /**
     * Remove configuration associated with this session by key.
     */
    fun removeConfiguration(key: String) {
        configurations.remove(key)
    }

    /**
     * Remove extra data associated with this session by key.
     */
    fun removeExtraData(dataKey: String) {
        extraData.remove(dataKey)
    }

    /**
     * Update (add data if not exists, replace otherwise) configurations and extra data
     * of this session with data of other session.
     */
    fun update(info: SessionInfo) {
        // Skips merging a session into itself.
        if (this == info) return
        extraData.putAll(info.extraData)
        configurations.putAll(info.configurations)
    }

    /**
     * Clear configurations and extra data of this session and replace this data with other session data.
     */
    fun override(info: SessionInfo) {
        // This check is needed because clearing first would also wipe the source when info is this
        // session, which would leave it empty.
        if (this == info) return
        extraData.clear()
        extraData.putAll(info.extraData)
        configurations.clear()
        configurations.putAll(info.configurations)
    }

    /**
     * Configurations are not included in the text.
     */
    override fun toString(): String =
        "SessionInfo: [id:$id], [extraData:${extraData.map { "[${it.key}, ${it.value}]" }}]"
}
