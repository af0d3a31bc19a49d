/*
 * Stand-in for the platform's QueryServiceHelper: rows are kept in memory per entity.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * Host side: the stored rows of each entity, each a map of property to value. Put rows in and
     * take them out through this map; use a thread-safe list for an entity's rows.
     */
    public static final Map<String, List<Map<String, Object>>> ROWS = new ConcurrentHashMap<>();

    private QueryServiceHelper() {
    }

    /**
     * True when a stored row of the entity meets every filter.
     */
    public static boolean exists(String entityName, QFilter[] filters) {
        for (Map<String, Object> row : ROWS.getOrDefault(entityName, Collections.emptyList())) {
            if (Arrays.stream(filters).allMatch(filter -> filter.test(row))) {
                return true;
            }
        }
        return false;
    }
}
