package com.elnezo.gain.shared.wire;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.deser.ValueInstantiators;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdValueInstantiator;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.objenesis.Objenesis;
import org.objenesis.ObjenesisStd;
import org.objenesis.instantiator.ObjectInstantiator;

/**
 * The shared Jackson configuration for the wire: private fields are the properties, parsing is
 * strict, and polymorphic values carry a type id taken only from the names registered in
 * {@link WireTypes}, so no class name is ever read from the input.
 *
 * <p>
 * An id the receiver does not know is reported as an unknown type id.
 */
public final class GainJsonMapper {

    /** The property the type id is written under. */
    public static final String TYPE_PROPERTY = "@type";

    private GainJsonMapper() {
    }

    /**
     * Builds a configured mapper.
     */
    public static ObjectMapper create() {
        ObjectMapper mapper = new ObjectMapper();

        // Private fields are the wire — no getters or setters are used.
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        // Order matters: ALL=NONE switches every accessor off, and this line then turns fields
        // back on. In the reverse order, the ALL setting would also switch fields off.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        // Strict reading: an unknown property fails instead of being skipped.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        // A JSON null for an int or boolean field fails instead of silently becoming 0 or false.
        mapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true);
        // A second value after the root is rejected.
        mapper.configure(DeserializationFeature.FAIL_ON_TRAILING_TOKENS, true);
        // Floats are read as double.
        mapper.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, false);
        // Value objects with no properties serialize to {} rather than throwing.
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        // Normalize map key order so equal maps serialize identically.
        mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
        // `transient` means "in memory, not on the wire".
        mapper.configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true);

        WireTypeResolverBuilder typer = new WireTypeResolverBuilder();
        // No resolver is passed here because idResolver supplies one. CUSTOM matches what
        // WireTypeIdResolver.getMechanism reports.
        typer.init(JsonTypeInfo.Id.CUSTOM, null);
        typer.inclusion(JsonTypeInfo.As.PROPERTY);
        typer.typeProperty(TYPE_PROPERTY);
        // Only values declared as Object or as a non-concrete type get a type property. A field
        // declared with a concrete class is written without one.
        mapper.setDefaultTyping(typer);

        // Adds the pair-array map encoding, allocation for classes without a default constructor,
        // and the Guava immutable readers.
        mapper.registerModule(new GainWireJacksonModule());
        return mapper;
    }

    /**
     * Default typing for {@code Object} and non-concrete types, with ids resolved by
     * {@link WireTypeIdResolver} instead of class names.
     */
    static final class WireTypeResolverBuilder extends ObjectMapper.DefaultTypeResolverBuilder {
        private static final long serialVersionUID = 1L;

        WireTypeResolverBuilder() {
            // The validator admits any subtype. Ids are restricted in typeFromId, which accepts
            // only registered names that are subtypes of the declared type.
            super(ObjectMapper.DefaultTyping.OBJECT_AND_NON_CONCRETE,
                    LaissezFaireSubTypeValidator.instance);
        }

        @Override
        protected TypeIdResolver idResolver(
                MapperConfig<?> config, JavaType baseType,
                PolymorphicTypeValidator subtypeValidator,
                Collection<NamedType> subtypes,
                boolean forSer, boolean forDeser) {
            // The offered subtypes and validator are ignored. Every id is resolved through
            // WireTypes, against the base type this resolver is built for.
            return new WireTypeIdResolver(baseType, config.getTypeFactory());
        }
    }

    static final class WireTypeIdResolver extends TypeIdResolverBase {

        WireTypeIdResolver(JavaType baseType, TypeFactory typeFactory) {
            super(baseType, typeFactory);
        }

        @Override
        public String idFromValue(Object value) {
            return idFromValueAndType(value, value.getClass());
        }

        @Override
        public String idFromValueAndType(Object value, Class<?> suggestedType) {
            // When a value is present, its runtime class wins over the suggested type.
            Class<?> type = value != null ? value.getClass() : suggestedType;
            if (value instanceof Enum<?>) {
                // A constant with a body is an anonymous subclass. The declaring class gives every
                // constant of the enum the same id.
                type = ((Enum<?>) value).getDeclaringClass(); // enum constant bodies
            }
            // Map a Guava immutable to its public family type first (see GuavaImmutables), then map an
            // unregistered JDK container to its JDK family. Both depend only on the raw class.
            type = GuavaImmutables.wireClassOf(type);
            // For example, List.of(1, 2) has an unregistered java.util runtime class, so it is
            // written under the ArrayList id and read back as an ArrayList.
            if (WireTypes.nameOf(type) == null) {
                type = jdkCollectionFamily(type);
            }
            return WireTypes.requireName(type);
        }

        /**
         * Collapses a {@code java.*} container class to its JDK family: List, SortedSet, Set,
         * SortedMap, Map and Collection are checked in that order, most specific first. Any other
         * class is returned unchanged.
         */
        private static Class<?> jdkCollectionFamily(Class<?> type) {
            // Only java.* classes are collapsed. An application class implementing List keeps its
            // own class and needs its own registration.
            if (!type.getName().startsWith("java.")) {
                return type;
            }
            if (List.class.isAssignableFrom(type)) {
                return ArrayList.class;
            }
            // SortedSet is tested before Set, and SortedMap before Map, so a TreeSet is not
            // collapsed to LinkedHashSet.
            if (SortedSet.class.isAssignableFrom(type)) {
                return TreeSet.class;
            }
            if (Set.class.isAssignableFrom(type)) {
                return LinkedHashSet.class;
            }
            if (SortedMap.class.isAssignableFrom(type)) {
                return TreeMap.class;
            }
            if (Map.class.isAssignableFrom(type)) {
                return LinkedHashMap.class;
            }
            // Any other JDK collection, such as an ArrayDeque, is written under the ArrayList id.
            if (Collection.class.isAssignableFrom(type)) {
                return ArrayList.class;
            }
            return type;
        }

        @Override
        public String idFromBaseType() {
            // This is null when the declared base type has no registered name.
            return WireTypes.nameOf(_baseType.getRawClass());
        }

        @Override
        public JavaType typeFromId(DatabindContext context, String id) throws IOException {
            Class<?> type = WireTypes.classOf(id);
            if (type == null) {
                return unknown(context, id, "not a registered wire type (see GainWireModule)");
            }
            // A known id can still be rejected. For example, a registered Map id arriving where a
            // List is declared is reported as unknown.
            if (!_baseType.getRawClass().isAssignableFrom(type)) {
                return unknown(context, id,
                        type.getName() + " is not a subtype of " + _baseType.getRawClass().getName());
            }
            // Specialize the base type so its type arguments carry over to the subtype.
            return context.getTypeFactory().constructSpecializedType(_baseType, type);
        }

        /** Reports an unknown id — through the deserialization context's problem handling when there is one. */
        private JavaType unknown(DatabindContext context, String id, String why) throws IOException {
            // During deserialization, handlers registered on the mapper may substitute a type.
            // Without one, Jackson reports an invalid type id. In any other context, this throws
            // directly.
            if (context instanceof DeserializationContext) {
                return ((DeserializationContext) context).handleUnknownTypeId(_baseType, id, this, why);
            }
            throw new IllegalArgumentException("wire type id '" + id + "': " + why);
        }

        @Override
        public JsonTypeInfo.Id getMechanism() {
            return JsonTypeInfo.Id.CUSTOM;
        }

        @Override
        public String getDescForKnownTypeIds() {
            // Lists the registered names in error messages about an unknown id.
            return WireTypes.snapshot().keySet().toString();
        }
    }

    /**
     * Whether a Map key type is NOT representable as a JSON object field name. Strings, numbers,
     * primitives and enums stay as a JSON object; any other key type is encoded as a list of
     * {@code [key, value]} pairs.
     */
    static boolean isComplexMapKey(JavaType keyType) {
        // With no key type, the standard map handling is kept.
        if (keyType == null) {
            return false;
        }
        Class<?> raw = keyType.getRawClass();
        // For example, Map<String, V>, Map<Long, V> and enum keys stay JSON objects. Map<Object,
        // V>, Map<Boolean, V>, Map<Character, V> and Map<UUID, V> become pair arrays, because the
        // test is on the declared class only.
        return raw != String.class
                && !Number.class.isAssignableFrom(raw)
                && !raw.isPrimitive()
                && !Enum.class.isAssignableFrom(raw);
    }

    /**
     * For a concrete class without a default constructor, supplies an instantiator that
     * allocates the instance with Objenesis instead of running a constructor.
     */
    static final class SerializationStyleInstantiators extends ValueInstantiators.Base {
        /**
         * The true argument caches one allocator per class.
         */
        private final Objenesis objenesis = new ObjenesisStd(true);

        @Override
        public ValueInstantiator findValueInstantiator(DeserializationConfig config,
                BeanDescription beanDesc, ValueInstantiator defaultInstantiator) {
            Class<?> raw = beanDesc.getBeanClass();
            // A class with a usable default constructor keeps it, so its constructor and field
            // initializers still run. Interfaces, enums, arrays, primitives and abstract classes
            // cannot be allocated.
            if (defaultInstantiator.canCreateUsingDefault()
                    || raw.isInterface() || raw.isEnum() || raw.isArray()
                    || raw.isPrimitive() || Modifier.isAbstract(raw.getModifiers())) {
                return defaultInstantiator;
            }
            // Only an instantiator Jackson built itself can be extended.
            if (!(defaultInstantiator instanceof StdValueInstantiator)) {
                // This fails while the deserializer for the class is being built, not while a
                // value is read.
                throw new IllegalStateException("cannot add allocation to " + raw.getName()
                        + ": its value instantiator is a " + defaultInstantiator.getClass().getName());
            }
            // Allocation runs no constructor and no field initializer. Fields absent from the JSON
            // stay 0, false or null.
            return new AllocatingInstantiator((StdValueInstantiator) defaultInstantiator,
                    objenesis.getInstantiatorOf(raw));
        }
    }

    /**
     * Keeps everything of the source instantiator but creates the default instance by allocation,
     * without running a constructor.
     */
    static final class AllocatingInstantiator extends StdValueInstantiator {
        private static final long serialVersionUID = 1L;

        private final transient ObjectInstantiator<?> allocator;

        AllocatingInstantiator(StdValueInstantiator src,
                ObjectInstantiator<?> allocator) {
            // Copying the source keeps its other creators and property setup. Only default
            // creation changes.
            super(src);
            this.allocator = allocator;
        }

        @Override
        public boolean canInstantiate() {
            // Reports true so Jackson takes the default-creation path for a class that has no
            // no-arg constructor.
            return true;
        }

        @Override
        public boolean canCreateUsingDefault() {
            return true;
        }

        @Override
        public Object createUsingDefault(DeserializationContext ctxt) {
            return allocator.newInstance();
        }
    }

    /** Serializes a complex-keyed Map as an array of {@code [key, value]} pairs (see {@link #isComplexMapKey}). */
    static final class EntryListMapSerializer extends StdSerializer<Map<?, ?>> {
        private static final long serialVersionUID = 1L;

        EntryListMapSerializer(JavaType type) {
            super(type);
        }

        @Override
        public boolean isEmpty(SerializerProvider provider, Map<?, ?> value) {
            // An empty map counts as empty for NON_EMPTY inclusion.
            return value == null || value.isEmpty();
        }

        @Override
        public void serialize(Map<?, ?> map, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartArray();
            writeEntries(map, gen, provider);
            gen.writeEndArray();
        }

        @Override // honor an enclosing type id
        public void serializeWithType(Map<?, ?> map, JsonGenerator gen, SerializerProvider provider,
                TypeSerializer typeSer) throws IOException {
            // An array cannot hold a type property, so Jackson writes the id as a wrapper instead:
            // ["Name", [[k, v], ...]]. deserializeWithType reads that shape back.
            WritableTypeId typeId =
                    typeSer.writeTypePrefix(gen, typeSer.typeId(map, JsonToken.START_ARRAY));
            writeEntries(map, gen, provider);
            typeSer.writeTypeSuffix(gen, typeId);
        }

        private void writeEntries(Map<?, ?> map, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // Keys and values are written as Object: serializer and type id come from the runtime class.
            TypeSerializer valueTypeSer =
                    provider.findTypeSerializer(provider.constructType(Object.class));
            for (Map.Entry<?, ?> e : map.entrySet()) {
                gen.writeStartArray();
                writeTyped(e.getKey(), gen, provider, valueTypeSer);
                writeTyped(e.getValue(), gen, provider, valueTypeSer);
                gen.writeEndArray();
            }
        }

        private static void writeTyped(Object value, JsonGenerator gen, SerializerProvider provider,
                TypeSerializer typeSer) throws IOException {
            if (value == null) {
                // A null key or value is written as a bare null with no type id. readTyped turns
                // it back into null.
                provider.defaultSerializeNull(gen);
                return;
            }
            // The serializer is looked up by runtime class, because the declared key and value
            // types play no part.
            JsonSerializer<Object> ser = provider.findValueSerializer(value.getClass());
            if (typeSer == null) {
                ser.serialize(value, gen, provider);
            } else {
                ser.serializeWithType(value, gen, provider, typeSer);
            }
        }
    }

    /**
     * Deserializes the {@code [key, value]}-pair encoding back into a map of the declared class. Keys
     * and values are read as {@code Object}, so their type comes from their type id. The encoding is
     * chosen by the declared key class, never by the shape of the JSON.
     */
    static final class EntryListMapDeserializer extends StdDeserializer<Map<Object, Object>> {
        private static final long serialVersionUID = 1L;

        private final JavaType mapType;

        EntryListMapDeserializer(JavaType mapType) {
            super(mapType);
            this.mapType = mapType;
        }

        @Override
        @SuppressWarnings({"rawtypes", "unchecked"})
        public Map<Object, Object> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Anything but an array, such as a JSON object for this map, goes to the context's
            // problem handling.
            if (!p.isExpectedStartArrayToken()) {
                return (Map) ctxt.handleUnexpectedToken(mapType, p);
            }
            Map<Object, Object> map = newMap(ctxt);
            // The root deserializer for Object includes the default typing, so each key and value
            // is resolved from its own type id.
            JsonDeserializer<Object> any = ctxt.findRootValueDeserializer(ctxt.constructType(Object.class));
            while (p.nextToken() != JsonToken.END_ARRAY) {
                if (!p.isExpectedStartArrayToken()) {
                    // reportWrongTokenException always throws, so a malformed entry ends the read.
                    ctxt.reportWrongTokenException(this, JsonToken.START_ARRAY, "map entry must be [key, value]");
                }
                // This moves onto the key's first token, where readTyped expects the parser to be.
                p.nextToken();
                Object key = readTyped(p, ctxt, any);
                p.nextToken();
                Object value = readTyped(p, ctxt, any);
                // Each entry must have exactly two elements. [k, v, x] is rejected here.
                if (p.nextToken() != JsonToken.END_ARRAY) {
                    ctxt.reportWrongTokenException(this, JsonToken.END_ARRAY, "map entry must be [key, value]");
                }
                // A repeated key replaces the earlier entry.
                map.put(key, value);
            }
            return map;
        }

        @Override // honor an enclosing type id
        public Object deserializeWithType(JsonParser p, DeserializationContext ctxt,
                TypeDeserializer typeDeserializer) throws IOException {
            // Reads the ["Name", [...]] wrapper written by serializeWithType.
            return typeDeserializer.deserializeTypedFromArray(p, ctxt);
        }

        /** Reads one key or value; a JSON {@code null} becomes null. */
        private static Object readTyped(JsonParser p, DeserializationContext ctxt, JsonDeserializer<Object> any)
                throws IOException {
            return p.currentToken() == JsonToken.VALUE_NULL ? null : any.deserialize(p, ctxt);
        }

        private Map<Object, Object> newMap(DeserializationContext ctxt) throws IOException {
            Class<?> raw = mapType.getRawClass();
            // A declared interface or abstract map is filled as a LinkedHashMap, which keeps the
            // pair order.
            if (raw.isInterface() || Modifier.isAbstract(raw.getModifiers())) {
                return new LinkedHashMap<>();
            }
            try {
                @SuppressWarnings("unchecked")
                Map<Object, Object> typed = (Map<Object, Object>) raw.getDeclaredConstructor().newInstance();
                return typed;
            } catch (ReflectiveOperationException e) {
                return ctxt.reportBadDefinition(mapType, "cannot instantiate map: " + e);
            }
        }
    }

    /**
     * Routes complex-keyed maps through the pair encoding and adds the allocating instantiators and
     * the Guava immutable deserializers.
     */
    static final class GainWireJacksonModule extends SimpleModule {
        private static final long serialVersionUID = 1L;

        GainWireJacksonModule() {
            super("GainWire");
            // A Map whose keys cannot be a JSON object field name is written as a pair array.
            this.setSerializerModifier(new BeanSerializerModifier() {
                private static final long serialVersionUID = 1L;

                @Override
                public JsonSerializer<?> modifyMapSerializer(
                        SerializationConfig config,
                        MapType valueType,
                        BeanDescription beanDesc,
                        JsonSerializer<?> serializer) {
                    // The choice depends on the declared key type only. A Map<Object, V> holding
                    // only string keys is still written as pairs.
                    return isComplexMapKey(valueType.getKeyType()) ? new EntryListMapSerializer(valueType) : serializer;
                }
            });
            // Mirror the serializer: a Map whose keys cannot be a JSON object field name was written
            // as a pair array (see isComplexMapKey), so route its deserialization there.
            this.setDeserializerModifier(new BeanDeserializerModifier() {
                private static final long serialVersionUID = 1L;

                @Override
                public JsonDeserializer<?> modifyMapDeserializer(
                        DeserializationConfig config,
                        MapType type,
                        BeanDescription beanDesc,
                        JsonDeserializer<?> deserializer) {
                    // This must use the same test as the serializer modifier, or a map written as
                    // pairs would be read as an object.
                    return isComplexMapKey(type.getKeyType()) ? new EntryListMapDeserializer(type) : deserializer;
                }
            });
        }

        @Override
        public void setupModule(com.fasterxml.jackson.databind.Module.SetupContext context) {
            // The superclass call registers the map serializer and deserializer modifiers set in
            // the constructor.
            super.setupModule(context);
            // A concrete class with no default constructor is deserialized without running a constructor.
            context.addValueInstantiators(new SerializationStyleInstantiators());
            // Guava immutables are read through a mutable JDK collection and then copied.
            context.addDeserializers(GuavaImmutables.deserializers());
        }
    }
}
