package com.appscope.prefs;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A typed preference key: the name the value is stored under, the type it is read back as, and
 * optional tags that listeners (such as AmplitudeStore) use to pick the keys they mirror.
 */
public class PrefKey<T> {
    private final String name;
    private final Type type;
    private final Class<? super T> rawType;
    private final Set<String> tags;

    public PrefKey(String name, Class<T> type, String... tags) {
        this(name, type, wrap(type), tags);
    }

    @SuppressWarnings("unchecked")
    public PrefKey(String name, TypeToken<T> type, String... tags) {
        this(name, type.getType(), (Class<? super T>) type.getRawType(), tags);
    }

    private PrefKey(String name, Type type, Class<? super T> rawType, String[] tags) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("A preference key needs a name");
        }
        this.name = name;
        this.type = type instanceof Class ? wrap((Class<?>) type) : type;
        this.rawType = rawType;
        this.tags = tags == null || tags.length == 0
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(Arrays.asList(tags)));
    }

    public String getName() {
        return name;
    }

    /** The full type (with type arguments when the key was built from a TypeToken). */
    public Type getType() {
        return type;
    }

    /** The erased type; primitive classes such as boolean.class are given as their wrapper. */
    public Class<? super T> getRawType() {
        return rawType;
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    @SuppressWarnings("unchecked")
    static <C> Class<C> wrap(Class<C> c) {
        if (c == null || !c.isPrimitive()) return c;
        if (c == boolean.class) return (Class<C>) Boolean.class;
        if (c == int.class) return (Class<C>) Integer.class;
        if (c == long.class) return (Class<C>) Long.class;
        if (c == float.class) return (Class<C>) Float.class;
        if (c == double.class) return (Class<C>) Double.class;
        if (c == short.class) return (Class<C>) Short.class;
        if (c == byte.class) return (Class<C>) Byte.class;
        if (c == char.class) return (Class<C>) Character.class;
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PrefKey)) return false;
        PrefKey<?> other = (PrefKey<?>) o;
        return name.equals(other.name) && type.equals(other.type);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + type.hashCode();
    }

    @Override
    public String toString() {
        return "PrefKey{" + name + ": " + type + (tags.isEmpty() ? "" : ", tags=" + tags) + "}";
    }
}
