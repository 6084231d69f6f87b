package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the host platform: a condition on a record's field (dotted through referenced
 * records) with "=", "in" or "like" ("%" wildcard), joined as SQL reads them: and before or.
 */
public class QFilter {

    private final String field;
    private final String op;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    public static QFilter like(String field, String pattern) {
        return new QFilter(field, "like", pattern);
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[] { "and", filter });
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[] { "or", filter });
        return this;
    }

    public boolean test(DynamicObject record) {
        boolean any = false;
        boolean group = matches(record);
        for (Object[] next : joined) {
            boolean result = ((QFilter) next[1]).test(record);
            if ("or".equals(next[0])) {
                any |= group;
                group = result;
            } else {
                group &= result;
            }
        }
        return any || group;
    }

    private boolean matches(DynamicObject record) {
        Object v = record;
        for (String part : field.split("\\.")) {
            v = v instanceof DynamicObject ? ((DynamicObject) v).get(part) : null;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return false;
        }
        String text = v.toString();
        switch (op) {
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(one -> text.equals(String.valueOf(one)));
            case "like":
                // Only "%" acts as a wildcard here, so "_" must match itself. The platform turns
                // like into SQL LIKE, where "_" stands for any one character.
                return text.matches(Arrays.stream(value.toString().split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*")));
            default:
                return text.equals(String.valueOf(value));
        }
    }
}
