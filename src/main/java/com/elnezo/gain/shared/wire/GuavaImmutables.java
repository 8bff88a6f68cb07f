package com.elnezo.gain.shared.wire;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.Deserializers;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.ImmutableSortedSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Wire support for Guava immutable collections and maps.
 *
 * <p>Each family pairs a public Guava type with a mutable JDK type: on write, any implementation
 * class is reported under its public family type; on read, the content is deserialized as the
 * mutable type and then copied into the immutable one.
 */
final class GuavaImmutables {

    private GuavaImmutables() {
    }

    /**
     * The supported families, most specific first: the sorted variants come before their
     * unsorted parents so that a parent never claims a sorted class.
     */
    private static final Family[] FAMILIES = {
            new Family(ImmutableList.class, ArrayList.class, c -> ImmutableList.copyOf((Collection<?>) c)),
            new Family(ImmutableSortedSet.class, TreeSet.class, c -> copySortedSet((SortedSet<?>) c)),
            new Family(ImmutableSet.class, LinkedHashSet.class, c -> ImmutableSet.copyOf((Collection<?>) c)),
            new Family(ImmutableSortedMap.class, TreeMap.class, m -> copySortedMap((SortedMap<?, ?>) m)),
            new Family(ImmutableMap.class, LinkedHashMap.class, m -> ImmutableMap.copyOf((Map<?, ?>) m)),
    };

    /**
     * Registers each family's public type under its simple name.
     */
    static void register(GainWireModule.Registrar r) {
        // The names are the simple names, such as "ImmutableList" and "ImmutableSortedMap".
        for (Family f : FAMILIES) {
            r.type(f.publicType.getSimpleName(), f.publicType);
        }
    }

    /**
     * The public Guava immutable family a runtime class belongs to, or the class itself when it
     * is not one. The first assignable family in {@code FAMILIES} wins.
     */
    static Class<?> wireClassOf(Class<?> type) {
        for (Family f : FAMILIES) {
            // For example, an ImmutableSortedSet instance is also an ImmutableSet. Only the order
            // in FAMILIES makes it report ImmutableSortedSet.
            if (f.publicType.isAssignableFrom(type)) {
                return f.publicType;
            }
        }
        return type;
    }

    /** Copying deserializers for every family. */
    static Deserializers deserializers() {
        return new Deserializers.Base() {
            @Override
            public JsonDeserializer<?> findCollectionDeserializer(CollectionType type,
                                                                  DeserializationConfig config,
                                                                  BeanDescription beanDesc,
                                                                  TypeDeserializer elementTypeDeserializer,
                                                                  JsonDeserializer<?> elementDeserializer) {
                // Only a declared type that is exactly a family's public class gets a copying
                // reader. A field declared List or ImmutableCollection keeps Jackson's default.
                return find(type, config.getTypeFactory());
            }

            @Override
            public JsonDeserializer<?> findMapDeserializer(MapType type,
                                                           DeserializationConfig config,
                                                           BeanDescription beanDesc,
                                                           KeyDeserializer keyDeserializer,
                                                           TypeDeserializer elementTypeDeserializer,
                                                           JsonDeserializer<?> elementDeserializer) {
                return find(type, config.getTypeFactory());
            }
        };
    }

    private static JsonDeserializer<?> find(JavaType type, TypeFactory typeFactory) {
        for (Family f : FAMILIES) {
            // Matched by equality, not assignability, so only the public family classes are
            // handled.
            if (f.publicType == type.getRawClass()) {
                // For example, ImmutableMap<K, V> is read as LinkedHashMap<K, V>, and
                // ImmutableList<E> as ArrayList<E>, keeping the type arguments.
                JavaType mutable = type.isMapLikeType()
                        ? typeFactory.constructMapType(castMap(f.mutableType), type.getKeyType(),
                        type.getContentType())
                        : typeFactory.constructCollectionType(castCollection(f.mutableType), type.getContentType());
                // The delegate stays null here. createContextual supplies it before any value is
                // read.
                return new CopyingDeserializer(type, mutable, f.copy, null);
            }
        }
        return null; // not a family: Jackson uses its default
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Map<?, ?>> castMap(Class<?> c) {
        return (Class<? extends Map<?, ?>>) c;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Collection<?>> castCollection(Class<?> c) {
        return (Class<? extends Collection<?>>) c;
    }

    private static Object copySortedSet(SortedSet<?> s) {
        // copyOfSorted keeps the set's comparator. A TreeSet read from JSON uses natural ordering,
        // so its elements must be Comparable.
        return ImmutableSortedSet.copyOfSorted(s);
    }

    private static Object copySortedMap(SortedMap<?, ?> m) {
        // This also keeps the map's comparator, so keys read into the TreeMap must be Comparable.
        return ImmutableSortedMap.copyOfSorted(m);
    }

    private static final class Family {
        final Class<?> publicType;
        final Class<?> mutableType;
        final Function<Object, Object> copy;

        Family(Class<?> publicType, Class<?> mutableType, Function<Object, Object> copy) {
            this.publicType = publicType;
            this.mutableType = mutableType;
            this.copy = copy;
        }
    }

    /**
     * Lets the standard collection/map deserializer for the mutable type do the reading, then
     * copies its result into the immutable family type. The delegate is resolved contextually
     * against {@code mutableType} for the property being read.
     */
    private static final class CopyingDeserializer extends StdDeserializer<Object>
            implements ContextualDeserializer {
        private static final long serialVersionUID = 1L;

        private final JavaType mutableType;
        private final transient Function<Object, Object> copy;
        private final JsonDeserializer<Object> delegate;

        CopyingDeserializer(JavaType type, JavaType mutableType,
                            Function<Object, Object> copy, JsonDeserializer<Object> delegate) {
            super(type); // names the public class
            this.mutableType = mutableType;
            this.copy = copy;
            this.delegate = delegate;
        }

        @Override
        public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property)
                throws JsonMappingException {
            // The delegate is resolved for the property, so that property's element types and type
            // ids apply to the mutable read.
            JsonDeserializer<Object> d = ctxt.findContextualValueDeserializer(mutableType, property);
            return new CopyingDeserializer(getValueType(), mutableType, copy, d);
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Guava copies reject null elements, keys and values. A JSON list such as [1, null]
            // fails here with a NullPointerException.
            return copy.apply(delegate.deserialize(p, ctxt));
        }

        /** Reads the type id in whatever shape it arrives. */
        @Override
        public Object deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer)
                throws IOException {
            // A list arrives as an ["ImmutableList", [...]] wrapper, and a map as an object with
            // an @type property.
            return typeDeserializer.deserializeTypedFromAny(p, ctxt);
        }
    }
}
