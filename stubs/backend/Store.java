// Part of the backend stand-in (see BackendServer): the data it keeps between requests. Each area keeps its
// own tables here as fields, filled by the area's file.
package backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store {
    /** Named tables that the areas keep, e.g. table("accounts"). */
    private final Map<String, Map<String, Object>> tables = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Map<String, T> table(String name) {
        return (Map<String, T>) (Map<String, ?>) tables.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }
}
