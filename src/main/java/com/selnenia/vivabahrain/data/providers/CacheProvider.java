/*
 * Keeps a map of named Cache objects; callers register an id with a TTL in seconds, then query,
 * refresh or invalidate it by id. Unknown ids are handled softly: getCacheState reports INVALID,
 * both updateCache variants return false, and invalidateCache does nothing.
 */
package com.selnenia.vivabahrain.data.providers;

import com.selnenia.vivabahrain.data.Cache;

import java.util.HashMap;
import java.util.Map;

public class CacheProvider {

    private HashMap<String, Cache> mapCache;

    public CacheProvider() {
        mapCache = new HashMap<>();
    }

    public void clearCache() {
        // Each cache is invalidated before the map is emptied.
        for (Map.Entry<String, Cache> entry : mapCache.entrySet()) {
            entry.getValue().invalidateCache();
        }
        mapCache.clear();
    }

    public void addCache(String id, long ttl_secs) {
        // Re-adding an id discards the old Cache and its state in favour of a newly constructed
        // one.
        if (mapCache.containsKey(id)) {
            mapCache.remove(id);
        }
        Cache cache = new Cache(id, ttl_secs);
        mapCache.put(id, cache);
    }

    public void invalidateCache(String id) {
        if (mapCache.containsKey(id)) {
            mapCache.get(id).invalidateCache();
        }
    }

    public Cache.CACHESTATE getCacheState(String id) {
        Cache.CACHESTATE state = Cache.CACHESTATE.INVALID;
        if (mapCache.containsKey(id)) {
            state = mapCache.get(id).getCacheState();
        }
        return state;
    }

    /**
     * Returns true only when the id is registered.
     */
    public boolean updateCache(String id) {
        boolean res = false;
        if (mapCache.containsKey(id)) {
            mapCache.get(id).updateCache();
            res = true;
        }
        return res;
    }

    /**
     * Same as the single-argument refresh, but also passes a new TTL in seconds to the cache.
     */
    public boolean updateCache(String id, long ttl_s) {
        boolean res = false;
        if (mapCache.containsKey(id)) {
            mapCache.get(id).updateCache(ttl_s);
            res = true;
        }
        return res;
    }
}
