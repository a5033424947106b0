package com.daldario.cloud.ui.utils

import androidx.lifecycle.LiveData

/**
 * Class for storing data in [RecordHashMap] which implements [RecordDataStorage] interface
 * and also holding this data as [LiveData] in its base class.
 */
@Deprecated("Will be removed in a future release")
class HashMapLiveData<K, V>: LiveData<RecordHashMap<K, V>>() {

    @Volatile
    private var pendingMap: RecordHashMap<K, V>? = null

    /**
     * works the same way as standard [put] function from [RecordHashMap] where [value] represents value for [key].
     * In contrast it also posts [value] to result [LiveData] of this class.
     */
    fun put(key: K, value: V) {
        // Starts a new map when nothing has been posted yet, so the first put always emits.
        val map = pendingMap ?: currentValue() ?: RecordHashMap()
        map[key] = value
        // Posts the same map instance, so observers can read its lastActionRecord for this put.
        setValue(map)
    }

    /**
     * works the same way as standard [remove] function from [RecordHashMap] where [value] represents value for [key].
     * In contrast it also posts changes (value extracted) to result [LiveData] of this class
     */
    fun remove(key: K) {
        val map = pendingMap ?: currentValue()
        map?.remove(key)
        // Nothing is posted when no map exists yet.
        if(map != null) setValue(map)
    }

    /**
     * works the same way as standard [clear] function from [RecordHashMap]
     * In contrast it also posts changes (value extracted) to result [LiveData] of this class
     */
    fun clear() {
        val map = pendingMap ?: currentValue()
        map?.clear()
        map?.also { setValue(map) }
    }

    /**
     * posts [value] to the result [LiveData] of this class
     */
    public override fun setValue(value: RecordHashMap<K, V>) {
        // Posting lets callers change data from any thread; observers receive the value later on
        // the main thread.
        pendingMap = value
        super.postValue(value)
    }

    /**
     * @return [RecordHashMap] which was posted to result [LiveData] - can contain null value
     */
    fun currentValue() = (value as RecordHashMap<K, V>?)
}
