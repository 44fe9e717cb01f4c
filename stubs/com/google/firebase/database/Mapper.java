// Part of the Realtime Database stand-in: converts between app objects (beans, maps, lists and
// primitives) and the stored tree, and orders keys and values the way the database does.
// The tree: TreeMap nodes in key order, leaves String, Long, Double or Boolean; no empty maps.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class Mapper {
    private Mapper() {
    }

    static TreeMap<String, Object> newNode() {
        return new TreeMap<>(Mapper::compareKeys);
    }

    // ---- app object -> tree (server value placeholders stay until resolve) ----

    @SuppressWarnings("unchecked")
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return number((Number) value);
        }
        if (value instanceof Character || value instanceof Enum) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        }
        TreeMap<String, Object> node = newNode();
        if (value instanceof Map) {
            Map<Object, Object> map = (Map<Object, Object>) value;
            if (map.containsKey(".sv")) {
                // Only the timestamp placeholder is accepted here; Firebase also accepts
                // ServerValue.increment.
                if (!"timestamp".equals(map.get(".sv"))) {
                    throw new DatabaseException("Unsupported server value: " + map);
                }
                node.put(".sv", "timestamp");
                return node;
            }
            for (Map.Entry<Object, Object> e : map.entrySet()) {
                // Any key type is turned into its string here; Firebase refuses maps whose keys
                // are not strings.
                String key = String.valueOf(e.getKey());
                if (!key.matches("[^/.#$\\[\\]]+")) {
                    throw new DatabaseException("Invalid key: " + key
                            + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
                }
                putChild(node, key, e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                putChild(node, String.valueOf(i++), item);
            }
        } else if (value.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        } else {
            // Only public getters are read here; Firebase also maps public fields and honours
            // @PropertyName.
            for (Method m : value.getClass().getMethods()) {
                String name = propertyName(m, true);
                if (name != null) {
                    putChild(node, name, invoke(m, value));
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(TreeMap<String, Object> node, String key, Object value) {
        Object child = toTree(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    /** Stored numbers: whole values as Long, others as Double. */
    private static Object number(Number n) {
        if (n instanceof Double || n instanceof Float) {
            double d = n.doubleValue();
            boolean whole = d == Math.rint(d) && Math.abs(d) < 9.0e15 && !(d == 0 && 1 / d < 0);
            return whole ? (Object) (long) d : (Object) d;
        }
        return n.longValue();
    }

    /** Replaces server value placeholders in a fresh tree from toTree by the given time. */
    @SuppressWarnings("unchecked")
    static Object resolve(Object tree, long now) {
        if (tree instanceof Map) {
            Map<String, Object> node = (Map<String, Object>) tree;
            if (node.containsKey(".sv")) {
                return now;
            }
            for (Map.Entry<String, Object> e : node.entrySet()) {
                e.setValue(resolve(e.getValue(), now));
            }
        }
        return tree;
    }

    // ---- tree -> app object ----

    /** Converts a tree node to the given type; Object gives plain Java values, and maps whose keys
     *  are 0..n (with few gaps) read as lists, like the database. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object fromTree(Object node, Type type) {
        if (node == null) {
            return null;
        }
        Class<?> c = rawClass(type);
        if (c == Object.class && node instanceof Map) {
            c = asList(node) != null ? List.class : Map.class;
        }
        if (c == Object.class) {
            return node;
        }
        if (c == String.class || c == Boolean.class || c == boolean.class) {
            boolean fits = c == String.class ? node instanceof String : node instanceof Boolean;
            if (!fits) {
                throw cannotConvert(node, c);
            }
            return node;
        }
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            return toNumber(node, c);
        }
        if (c.isEnum()) {
            // An unknown name throws IllegalArgumentException here; Firebase throws a
            // DatabaseException instead.
            return Enum.valueOf((Class<Enum>) c, String.valueOf(node));
        }
        if (!(node instanceof Map)) {
            throw cannotConvert(node, c);
        }
        if (Map.class.isAssignableFrom(c)) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                map.put(e.getKey(), fromTree(e.getValue(), typeArgument(type, 1)));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(c)) {
            List<Object> items = asList(node);
            if (items == null) {
                throw new DatabaseException("Expected a List while deserializing, but got a " + node.getClass());
            }
            List<Object> list = new ArrayList<>();
            for (Object item : items) {
                list.add(fromTree(item, typeArgument(type, 0)));
            }
            return list;
        }
        return toBean((Map<String, Object>) node, c);
    }

    private static Object toBean(Map<String, Object> node, Class<?> c) {
        Object bean;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor", e);
        }
        Map<String, List<Method>> setters = new TreeMap<>();
        // Only public setters are filled here; Firebase also sets public fields.
        for (Method m : c.getMethods()) {
            String name = propertyName(m, false);
            if (name != null) {
                setters.computeIfAbsent(name, k -> new ArrayList<>()).add(m);
            }
        }
        for (Map.Entry<String, Object> e : node.entrySet()) {
            List<Method> candidates = setters.get(e.getKey());
            if (candidates == null) {
                continue; // unknown properties are ignored
            }
            Method setter = candidates.get(0);
            for (Method m : candidates) {
                if (fits(m.getParameterTypes()[0], e.getValue())) {
                    setter = m;
                    break;
                }
            }
            invoke(setter, bean, fromTree(e.getValue(), setter.getGenericParameterTypes()[0]));
        }
        return bean;
    }

    /** Whether a stored value can be handed to a setter taking the given type. */
    private static boolean fits(Class<?> type, Object value) {
        if (type == Object.class) {
            return true;
        }
        if (value instanceof String) {
            return type == String.class || type.isEnum();
        }
        if (value instanceof Boolean) {
            return type == Boolean.class || type == boolean.class;
        }
        if (value instanceof Number) {
            return Number.class.isAssignableFrom(type) || (type.isPrimitive() && type != boolean.class);
        }
        return !type.isPrimitive() && !Number.class.isAssignableFrom(type)
                && type != String.class && type != Boolean.class;
    }

    private static Object toNumber(Object node, Class<?> c) {
        if (!(node instanceof Number)) {
            throw cannotConvert(node, c);
        }
        Number n = (Number) node;
        switch (c.getSimpleName().toLowerCase(Locale.ROOT)) {
            case "long": return n.longValue();
            case "integer": case "int":
                // Only Long values are range-checked here; intValue clamps a Double beyond int
                // range, where Firebase throws.
                if (n instanceof Long && n.longValue() != n.intValue()) {
                    throw new DatabaseException("Numeric value out of 32-bit integer range: " + n);
                }
                return n.intValue();
            case "double": return n.doubleValue();
            case "float": return n.floatValue();
            case "short": return n.shortValue();
            case "byte": return n.byteValue();
            case "number": return n;
            default: throw cannotConvert(node, c);
        }
    }

    /** The children of a map node as a list, if its keys are 0..n with few gaps; else null. */
    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object node) {
        if (!(node instanceof Map)) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) node;
        int max = -1;
        for (String key : map.keySet()) {
            Integer i = intKey(key);
            if (i == null || i < 0) {
                return null;
            }
            max = Math.max(max, i);
        }
        if (max >= 2 * map.size()) {
            return null;
        }
        List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
        for (Map.Entry<String, Object> e : map.entrySet()) {
            list.set(Integer.parseInt(e.getKey()), e.getValue());
        }
        return list;
    }

    private static DatabaseException cannotConvert(Object node, Class<?> c) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName()
                + " to " + c.getName());
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            return index < args.length ? args[index] : Object.class;
        }
        return Object.class;
    }

    // ---- bean properties ----

    /** The property a public getter (getX, isX) or setter (setX) maps, with x lower-cased; else null. */
    private static String propertyName(Method m, boolean getter) {
        if (Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic()
                || m.getDeclaringClass() == Object.class || m.isAnnotationPresent(Exclude.class)) {
            return null;
        }
        String name = m.getName();
        String property = null;
        if (getter && m.getParameterCount() == 0 && m.getReturnType() != void.class) {
            boolean flag = m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class;
            if (name.startsWith("get") && name.length() > 3) {
                property = name.substring(3);
            } else if (flag && name.startsWith("is") && name.length() > 2) {
                property = name.substring(2);
            }
        } else if (!getter && m.getParameterCount() == 1 && name.startsWith("set") && name.length() > 3) {
            property = name.substring(3);
        }
        // Only the first letter is lowered here, so getURL maps to uRL; Firebase lowers the whole
        // leading run of capitals, giving url.
        return property == null ? null : Character.toLowerCase(property.charAt(0)) + property.substring(1);
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new DatabaseException("Property " + m.getName() + " failed: " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Property " + m.getName() + " is not accessible", e);
        }
    }

    // ---- order ----

    /** A child (by slash path) of a node, or null. */
    static Object lookup(Object node, String path) {
        if (path == null) {
            return node;
        }
        for (String key : Query.segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Keys that are 32-bit integers come first, in numeric order; then the others as strings. */
    static int compareKeys(String a, String b) {
        Integer x = intKey(a);
        Integer y = intKey(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        if (key.length() > 11 || !key.matches("-?(0|[1-9][0-9]*)") || key.equals("-0")) {
            return null;
        }
        long v = Long.parseLong(key);
        return v == (int) v ? (Integer) (int) v : null;
    }

    /** Null first, then false, true, numbers, strings, and objects (all equal among themselves). */
    static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Number) {
            if (a instanceof Long && b instanceof Long) {
                return Long.compare((Long) a, (Long) b);
            }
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
