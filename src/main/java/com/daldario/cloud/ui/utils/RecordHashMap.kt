/*
 * Records the kind of the most recent put, remove or clear together with the key involved, so
 * observers can tell which change was made.
 */
package com.daldario.cloud.ui.utils

/**
 * Provides action record during operations responsible for modifications to the map.
 *
 */
@Deprecated("Will be removed in a future release")
class RecordHashMap<K, V> : HashMap<K, V>(), RecordDataStorage<K> {

    override var lastActionRecord: ActionRecord<K?>? = null

    override fun put(key: K, value: V): V? {
        lastActionRecord = ActionRecord(PutChange to key)
        return super.put(key, value)
    }

    override fun remove(key: K): V? {
        lastActionRecord = ActionRecord(RemoveChange to key)
        return super.remove(key)
    }

    override fun clear() {
        // Clear has no key, so the record holds null.
        lastActionRecord = ActionRecord(ClearChange to null)
        super.clear()
    }
}
