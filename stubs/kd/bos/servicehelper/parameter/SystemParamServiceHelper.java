/*
 * Stand-in for the platform's SystemParamServiceHelper: app parameters kept in memory.
 */
package kd.bos.servicehelper.parameter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<List<Object>, Object> VALUES = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    /**
     * The value stored for the AppParam and key, or null.
     */
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return VALUES.get(Arrays.asList(appParam, key));
    }

    /**
     * Host side: stores the value for the AppParam and key.
     */
    public static void saveAppParameter(AppParam appParam, String key, Object value) {
        VALUES.put(Arrays.asList(appParam, key), value);
    }
}
