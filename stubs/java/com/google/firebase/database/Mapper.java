/*
 * Stand-in for Firebase Realtime Database: converts between Java values and tree nodes the way
 * Firebase does. Nodes are String, Long, Double, Boolean or a sorted Map of child nodes; lists are
 * stored as children "0", "1", ...; beans through their public getters, setters and fields, with
 * @PropertyName and @Exclude.
 */
package com.google.firebase.database;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts between Java values and tree nodes much as Firebase's own mapper does, but with fewer
 * checks on what it is given and without Firebase's warnings on reading.
 */
final class Mapper {

    private static final Map<Class<?>, Map<String, Property>> PROPERTIES = new HashMap<>();

    private Mapper() {
    }

    /** A Java value as a tree node; null, empty maps and empty lists give null (no node). */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            boolean whole = number == Math.rint(number) && Math.abs(number) < 1e15;
            return whole ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        TreeMap<String, Object> node = new TreeMap<>(Repo.KEYS);
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // The server-timestamp placeholder becomes the local clock's time at once; in Firebase
            // the placeholder is sent as is and the server fills in its own time.
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
                return System.currentTimeMillis();
            }
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Any key type is turned into a string here, while Firebase's mapper refuses maps
                // whose keys are not strings with a DatabaseException.
                putChild(node, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) {
                putChild(node, String.valueOf(index++), item);
            }
        } else {
            // Arrays and other values with no readable properties end here as no node (null),
            // while Firebase's mapper throws a DatabaseException for arrays and asks for Lists
            // instead.
            for (Property property : properties(value.getClass()).values()) {
                if (property.getter != null || property.field != null) {
                    putChild(node, property.name, property.get(value));
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    /** A node as Firebase's getValue() gives it: Map, List (keys 0..n-1), String, Long, Double, Boolean. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        if (isList(map)) {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                int index = Repo.intKey((String) entry.getKey());
                while (list.size() <= index) {
                    list.add(null);
                }
                list.set(index, plain(entry.getValue()));
            }
            return list;
        }
        Map<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put((String) entry.getKey(), plain(entry.getValue()));
        }
        return result;
    }

    /** Keys that are all integers from 0, filling more than half of 0..max, make a list. */
    private static boolean isList(Map<?, ?> map) {
        int max = -1;
        for (Object key : map.keySet()) {
            Integer index = Repo.intKey((String) key);
            if (index == null || index < 0) {
                return false;
            }
            max = Math.max(max, index);
        }
        return max < 2 * map.size();
    }

    /** A node converted to the given type; DatabaseException when it does not fit. */
    static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        Class<?> target = rawClass(type);
        if (target == Object.class) {
            return plain(node);
        }
        if (target == String.class || target == Boolean.class || target == boolean.class) {
            Class<?> expected = target == String.class ? String.class : Boolean.class;
            if (expected.isInstance(node)) {
                return node;
            }
            throw mismatch(node, target);
        }
        if (target.isPrimitive() || Number.class.isAssignableFrom(target)) {
            return convertNumber(node, target);
        }
        if (target.isEnum()) {
            for (Object constant : target.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(node)) {
                    return constant;
                }
            }
            throw mismatch(node, target);
        }
        if (target.isAssignableFrom(HashMap.class)) {
            if (!(node instanceof Map)) {
                throw mismatch(node, target);
            }
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                result.put((String) entry.getKey(), convert(entry.getValue(), typeArgument(type, 1)));
            }
            return result;
        }
        if (target.isAssignableFrom(ArrayList.class)) {
            if (!(node instanceof Map) || !isList((Map<?, ?>) node)) {
                throw mismatch(node, target);
            }
            List<Object> result = new ArrayList<>();
            for (Object item : (List<?>) plain(node)) {
                result.add(convert(toNode(item), typeArgument(type, 0)));
            }
            return result;
        }
        if (!(node instanceof Map)) {
            throw mismatch(node, target);
        }
        Object bean = newInstance(target);
        Map<String, Property> properties = properties(target);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            Property property = properties.get(entry.getKey());
            // Stored keys with no matching property are dropped silently here, while Firebase's
            // mapper logs a warning for each such key by default.
            if (property != null && (property.setter != null || property.field != null)) {
                property.set(bean, convert(entry.getValue(), property.type()));
            }
        }
        return bean;
    }

    private static Object convertNumber(Object node, Class<?> target) {
        if (!(node instanceof Number)) {
            throw mismatch(node, target);
        }
        Number number = (Number) node;
        if (target == Integer.class || target == int.class) {
            if (number.doubleValue() < Integer.MIN_VALUE || number.doubleValue() > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + number);
            }
            return number.intValue();
        }
        if (target == Long.class || target == long.class) {
            return number.longValue();
        }
        if (target == Double.class || target == double.class) {
            return number.doubleValue();
        }
        if (target == Float.class || target == float.class) {
            return number.floatValue();
        }
        if (target == Number.class) {
            return number;
        }
        throw mismatch(node, target);
    }

    private static DatabaseException mismatch(Object node, Class<?> target) {
        return new DatabaseException("Failed to convert value of type " + plain(node).getClass().getName()
                + " to " + target.getName());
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
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            return index < arguments.length ? arguments[index] : Object.class;
        }
        return Object.class;
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not create " + type.getName() + ": " + e);
        }
    }

    /** The bean's properties by stored name, built from its public fields, getters and setters. */
    private static synchronized Map<String, Property> properties(Class<?> type) {
        Map<String, Property> byName = PROPERTIES.get(type);
        if (byName != null) {
            return byName;
        }
        Map<String, Property> byJavaName = new LinkedHashMap<>();
        for (Field field : type.getFields()) {
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                property(byJavaName, field.getName(), field).field = field;
            }
        }
        for (Method method : type.getMethods()) {
            String name = method.getName();
            int parameters = method.getParameterTypes().length;
            if (Modifier.isStatic(method.getModifiers()) || method.isBridge()
                    || method.getDeclaringClass() == Object.class) {
                continue;
            }
            if (parameters == 0 && method.getReturnType() != void.class
                    && (name.startsWith("get") && name.length() > 3 || name.startsWith("is") && name.length() > 2)) {
                property(byJavaName, javaName(name, name.startsWith("is") ? 2 : 3), method).getter = method;
            } else if (parameters == 1 && name.startsWith("set") && name.length() > 3) {
                property(byJavaName, javaName(name, 3), method).setter = method;
            }
        }
        byName = new HashMap<>();
        for (Property property : byJavaName.values()) {
            if (!property.excluded) {
                byName.put(property.name, property);
            }
        }
        PROPERTIES.put(type, byName);
        return byName;
    }

    private static Property property(Map<String, Property> byJavaName, String javaName, AccessibleObject member) {
        Property property = byJavaName.get(javaName);
        if (property == null) {
            property = new Property(javaName);
            byJavaName.put(javaName, property);
        }
        PropertyName rename = member.getAnnotation(PropertyName.class);
        if (rename != null) {
            property.name = rename.value();
        }
        property.excluded |= member.isAnnotationPresent(Exclude.class);
        return property;
    }

    /** getFirstName gives firstName, getURL gives url: the leading capitals are lowered. */
    private static String javaName(String methodName, int prefixLength) {
        char[] name = methodName.substring(prefixLength).toCharArray();
        for (int i = 0; i < name.length && Character.isUpperCase(name[i]); i++) {
            name[i] = Character.toLowerCase(name[i]);
        }
        return new String(name);
    }

    private static final class Property {
        String name;
        boolean excluded;
        Method getter;
        Method setter;
        Field field;

        Property(String name) {
            this.name = name;
        }

        Object get(Object bean) {
            try {
                return getter != null ? getter.invoke(bean) : field.get(bean);
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not read property " + name + ": " + e);
            }
        }

        void set(Object bean, Object value) {
            try {
                if (setter != null) {
                    setter.invoke(bean, value);
                } else {
                    field.set(bean, value);
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not set property " + name + ": " + e);
            }
        }

        Type type() {
            return setter != null ? setter.getGenericParameterTypes()[0] : field.getGenericType();
        }
    }
}
