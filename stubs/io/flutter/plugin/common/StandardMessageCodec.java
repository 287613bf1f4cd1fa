// Stand-in for Flutter's StandardMessageCodec: no bytes here, only what a value becomes after
// crossing with it: null, Boolean, String; integers as Integer when they fit in 32 bits, else
// Long; Float and Double as Double; List as ArrayList and Map as HashMap, their items alike.
// Anything else can't be sent (IllegalArgumentException).
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    /** The value as the other side receives it. */
    public Object roundTrip(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            long v = ((Number) value).longValue();
            return v == (int) v ? (Object) (int) v : (Object) v;
        }
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) list.add(roundTrip(item));
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(roundTrip(e.getKey()), roundTrip(e.getValue()));
            return map;
        }
        throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
}
