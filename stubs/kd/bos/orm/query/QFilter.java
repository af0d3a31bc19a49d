/*
 * Stand-in for the platform's QFilter: one condition on a property of a stored row. Only "=" is
 * used, so the row's value is compared with equals.
 */
package kd.bos.orm.query;

import java.util.Map;
import java.util.Objects;

public class QFilter {

    private final String property;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.value = value;
    }

    /**
     * Whether the row (property to value) meets this condition.
     */
    public boolean test(Map<String, Object> row) {
        return Objects.equals(row.get(property), value);
    }
}
