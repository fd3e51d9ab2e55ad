// Stands in for Firebase Realtime Database (in-memory, in-process): the stored tree and its values.
// A node is a Long, Double, String or Boolean leaf, or a Map of child keys to nodes; null is no data.
// Nodes are never changed once stored: a write copies the maps along its path, so snapshots keep their data.
package com.google.firebase.database;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

final class Node {
    /** Objects to maps and back through their getters, setters and public fields; getSMS is "sms",
     *  getOldPID "oldPID", getmFollowupDate "mFollowupDate". */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private Node() {
    }

    static List<String> segments(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    static String join(String path, String child) {
        List<String> segments = segments(path);
        segments.addAll(segments(child));
        return String.join("/", segments);
    }

    /** The node at a path below node, or null. */
    @SuppressWarnings("unchecked")
    static Object get(Object node, String path) {
        for (String key : segments(path)) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
        }
        return node;
    }

    /** A copy of node holding value at path; maps left empty are dropped, as the database keeps no empty nodes. */
    @SuppressWarnings("unchecked")
    static Object set(Object node, List<String> path, Object value) {
        if (path.isEmpty()) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = set(copy.get(path.get(0)), path.subList(1, path.size()), value);
        if (child == null) {
            copy.remove(path.get(0));
        } else {
            copy.put(path.get(0), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** The node stored for a value given to setValue: whole numbers become Long, lists children "0", "1", ... */
    static Object from(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == (long) d ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                map.put(String.valueOf(i), from(list.get(i)));
            }
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), from(v)));
        } else {
            return from(MAPPER.convertValue(value, Map.class));
        }
        map.values().removeIf(Objects::isNull);
        return map.isEmpty() ? null : map;
    }

    /** The Java value of a node: HashMaps, or Lists where the keys are 0, 1, 2, ... (more than half of them there). */
    @SuppressWarnings("unchecked")
    static Object toJava(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new HashMap<>();
        boolean array = true;
        long max = -1;
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            map.put(child.getKey(), toJava(child.getValue()));
            Long index = intKey(child.getKey());
            array &= index != null && index >= 0;
            max = index == null ? max : Math.max(max, index);
        }
        if (!array || max >= 2L * map.size()) {
            return map;
        }
        List<Object> list = new ArrayList<>(Collections.nCopies((int) max + 1, null));
        map.forEach((key, value) -> list.set(Integer.parseInt(key), value));
        return list;
    }

    /** The key as a number when it is a 32-bit integer, else null. */
    private static Long intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long n = Long.parseLong(key);
        return n == (int) n ? n : null;
    }

    /** Key order: integer keys by value first, then the others as strings. */
    static int compareKeys(String a, String b) {
        Long x = intKey(a);
        Long y = intKey(b);
        if (x != null && y != null) {
            return Long.compare(x, y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    /** Value order: null, false, true, numbers, strings, then maps (equal among themselves). */
    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }
}
