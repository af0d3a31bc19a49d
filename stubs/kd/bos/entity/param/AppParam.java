/*
 * Stand-in for the platform's AppParam: names where an app's parameters are stored. Two AppParams
 * built from the same values name the same place.
 */
package kd.bos.entity.param;

import java.util.Arrays;
import java.util.List;

public class AppParam {

    private final List<Object> id;

    public AppParam(String appId, String type, Long orgId, Long unitId) {
        this.id = Arrays.asList(appId, type, orgId, unitId);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AppParam && id.equals(((AppParam) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
