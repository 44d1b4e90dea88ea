/*
 * Values move through three paths. On the way in, toStore turns whatever a write is given into
 * maps, lists and plain values, recursing through collections, maps and bean getters. Inside a
 * commit, resolve and setField fold the written value into the document's current state, applying
 * each FieldValue to the value it replaces. On the way out, copy detaches every read from the
 * shared store, and fromStore rebuilds typed objects from the generic types found by reflection.
 */
package com.google.firebase.firestore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Part of the Firebase Firestore stand-in (stubs/, see README): turns the app's objects into the
 * stored form (maps, lists, String, Boolean, Long, Double, Date) and back, compares stored values
 * and reads and writes dotted field paths.
 */
final class Mapper {

    /** Returned by getField for a field that is not there (a stored null is a value). */
    static final Object MISSING = new Object();

    private Mapper() {
    }

    /** A deep copy of the value in stored form; POJOs become maps of their getters and public fields. */
    static Object toStore(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof FieldValue || value instanceof DocumentReference) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Character || value instanceof Enum) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                list.add(toStore(element));
            }
            return list;
        }
        Map<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys that are not strings are turned into strings with String.valueOf here,
                // unlike Firestore, which rejects maps with non-string keys.
                map.put(String.valueOf(entry.getKey()), toStore(entry.getValue()));
            }
            return map;
        }
        try {
            for (Method method : value.getClass().getMethods()) {
                String name = method.getName();
                boolean getter = name.startsWith("get") || (name.startsWith("is")
                        && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class));
                if (getter && method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers())
                        && method.getDeclaringClass() != Object.class && !property(name).isEmpty()) {
                    map.put(property(name), toStore(method.invoke(value)));
                }
            }
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    map.put(field.getName(), toStore(field.get(value)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not map " + value.getClass().getName(), e);
        }
        return map;
    }

    /** The stored value converted to the given type, building POJOs with their no-argument constructor and setters. */
    static Object fromStore(Object value, Type type) {
        Class<?> raw = rawClass(type);
        if (value == null || raw == Object.class) {
            return copy(value);
        }
        if (raw == int.class || raw == Integer.class) return number(value, raw).intValue();
        if (raw == long.class || raw == Long.class) return number(value, raw).longValue();
        if (raw == double.class || raw == Double.class) return number(value, raw).doubleValue();
        if (raw == float.class || raw == Float.class) return number(value, raw).floatValue();
        if (raw == short.class || raw == Short.class) return number(value, raw).shortValue();
        if (raw == byte.class || raw == Byte.class) return number(value, raw).byteValue();
        if (raw.isEnum()) {
            return enumValue(raw, value);
        }
        if (Collection.class.isAssignableFrom(raw)) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) expect(value, List.class, raw)) {
                list.add(fromStore(element, typeArgument(type, 0)));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) expect(value, Map.class, raw)).entrySet()) {
                map.put((String) entry.getKey(), fromStore(entry.getValue(), typeArgument(type, 1)));
            }
            return map;
        }
        if (raw == String.class || raw == Boolean.class || raw == boolean.class || raw == DocumentReference.class) {
            return expect(value, raw == boolean.class ? Boolean.class : raw, raw);
        }
        if (raw == Date.class) {
            return copy(expect(value, Date.class, raw));
        }
        Map<?, ?> fields = (Map<?, ?>) expect(value, Map.class, raw);
        try {
            Object object = raw.getConstructor().newInstance();
            Map<String, Method> setters = new LinkedHashMap<>();
            for (Method method : raw.getMethods()) {
                if (method.getName().startsWith("set") && method.getParameterCount() == 1
                        && !Modifier.isStatic(method.getModifiers())) {
                    setters.putIfAbsent(property(method.getName()), method);
                }
            }
            for (Map.Entry<?, ?> entry : fields.entrySet()) {
                // A stored field that has neither a setter nor a public field is skipped here
                // without any message, unlike Firestore, which logs a warning for it unless the
                // class is annotated to ignore extra properties.
                Method setter = setters.get(entry.getKey());
                Field field = setter != null ? null : publicField(raw, (String) entry.getKey());
                if (setter != null) {
                    Object converted = fromStore(entry.getValue(), setter.getGenericParameterTypes()[0]);
                    if (converted != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(object, converted);
                    }
                } else if (field != null) {
                    Object converted = fromStore(entry.getValue(), field.getGenericType());
                    if (converted != null || !field.getType().isPrimitive()) {
                        field.set(object, converted);
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + raw.getName()
                    + " (it needs a public no-argument constructor and public setters)", e);
        }
    }

    /** A deep copy of a stored value. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(copy(element));
            }
            return list;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /** Equality of stored values: numbers by value (1 equals 1.0), lists and maps element by element. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            boolean decimal = a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float;
            return decimal ? ((Number) a).doubleValue() == ((Number) b).doubleValue()
                    : ((Number) a).longValue() == ((Number) b).longValue();
        }
        if (a instanceof List && b instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            if (x.size() != y.size()) return false;
            for (int i = 0; i < x.size(); i++) {
                if (!same(x.get(i), y.get(i))) return false;
            }
            return true;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> x = (Map<?, ?>) a;
            Map<?, ?> y = (Map<?, ?>) b;
            if (!x.keySet().equals(y.keySet())) return false;
            for (Object key : x.keySet()) {
                if (!same(x.get(key), y.get(key))) return false;
            }
            return true;
        }
        return Objects.equals(a, b);
    }

    /** The value at a dotted field path ("a.b"), or MISSING. */
    static Object getField(Map<String, Object> data, String path) {
        Object current = data;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(part)) {
                return MISSING;
            }
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    /** Sets the value at a dotted field path, creating the maps on the way. */
    @SuppressWarnings("unchecked")
    static void setField(Map<String, Object> data, String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> current = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) {
                next = new TreeMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map<String, Object>) next;
        }
        current.put(parts[parts.length - 1], value);
    }

    /** The written value with every FieldValue in it applied to the value it replaces (old). */
    static Object resolve(Object written, Object old) {
        if (written instanceof FieldValue) {
            return ((FieldValue) written).apply(old == MISSING ? null : old);
        }
        if (written instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) written).entrySet()) {
                Object previous = old instanceof Map ? ((Map<?, ?>) old).get(entry.getKey()) : null;
                map.put((String) entry.getKey(), resolve(entry.getValue(), previous));
            }
            return map;
        }
        return copy(written);
    }

    private static String property(String methodName) {
        String name = methodName.substring(methodName.startsWith("is") ? 2 : 3);
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static Field publicField(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            return Modifier.isStatic(field.getModifiers()) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static Number number(Object value, Class<?> target) {
        return (Number) expect(value, Number.class, target);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, Object value) {
        return Enum.valueOf((Class<? extends Enum>) type, (String) expect(value, String.class, type));
    }

    private static Object expect(Object value, Class<?> kind, Class<?> target) {
        if (!kind.isInstance(value)) {
            throw new RuntimeException("Failed to convert value of type " + value.getClass().getName()
                    + " to " + target.getName());
        }
        return value;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return rawClass(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) return arguments[index];
        }
        return Object.class;
    }
}
