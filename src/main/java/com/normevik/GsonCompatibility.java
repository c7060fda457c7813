/*
 * Lets Gson write any record as a JSON object keyed by component name and rebuild it through its
 * canonical constructor, so records work whether or not the Gson in use supports them itself.
 * create registers one factory. For each record type the factory gathers the component types, one
 * Gson adapter per component and a name-to-index map, and the returned adapter closes over all
 * three. Writing walks the components in declaration order through their accessors. Reading fills
 * an array by name, skips unknown names and passes the array to the constructor in component
 * order, while non-record types are left to Gson's other adapters.
 */
package com.normevik;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.RecordComponent;
import java.util.HashMap;
import java.util.Map;

/**
 * Gson para los records del replay. El Gson que trae el servidor puede ser anterior a 2.10, que no
 * sabe construir records (sus campos son final): aquí se leen y escriben por sus componentes y su
 * constructor canónico, con cualquier versión de Gson.
 */
public final class GsonCompatibility {
    private GsonCompatibility() {
    }

    public static Gson create() {
        return new GsonBuilder().registerTypeAdapterFactory(new RecordAdapterFactory()).create();
    }

    private static final class RecordAdapterFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            if (!raw.isRecord()) {
                // Null tells Gson this factory does not handle the type, so the next factory is
                // asked.
                return null;
            }
            RecordComponent[] components = raw.getRecordComponents();
            Class<?>[] types = new Class<?>[components.length];
            TypeAdapter<Object>[] adapters = new TypeAdapter[components.length];
            Map<String, Integer> indexByName = new HashMap<>();
            for (int i = 0; i < components.length; i++) {
                types[i] = components[i].getType();
                // The adapter follows the generic type, so a component declared as List<String> is
                // read with Gson's list-of-string adapter and not as a raw list.
                adapters[i] = (TypeAdapter<Object>) gson.getAdapter(TypeToken.get(components[i].getGenericType()));
                indexByName.put(components[i].getName(), i);
            }
            Constructor<? super T> canonical;
            try {
                // The canonical constructor's parameters are exactly the component types in
                // declaration order, which is why types is filled in that order. A missing
                // constructor fails here, when the adapter is first requested, not during a read.
                canonical = raw.getDeclaredConstructor(types);
                canonical.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new JsonParseException("record sin constructor canonico: " + raw.getName(), e);
            }
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    out.beginObject();
                    for (int i = 0; i < components.length; i++) {
                        Object component;
                        try {
                            component = components[i].getAccessor().invoke(value);
                        } catch (ReflectiveOperationException e) {
                            throw new JsonParseException("no se pudo leer " + components[i].getName(), e);
                        }
                        // A null component is written as null, which JsonWriter drops together with
                        // its name unless nulls are serialized, as Gson does for plain fields.
                        out.name(components[i].getName());
                        adapters[i].write(out, component);
                    }
                    out.endObject();
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    Object[] values = new Object[components.length];
                    in.beginObject();
                    while (in.hasNext()) {
                        // A repeated name overwrites the earlier value, so the last one wins.
                        Integer index = indexByName.get(in.nextName());
                        if (index == null) {
                            in.skipValue();
                        } else {
                            values[index] = adapters[index].read(in);
                        }
                    }
                    in.endObject();
                    // Missing primitives take their zero value (0, false), as a field would.
                    for (int i = 0; i < values.length; i++) {
                        if (values[i] == null && types[i].isPrimitive()) {
                            // A one-element primitive array holds that type's zero, which
                            // Array.get boxes, e.g. 0 for int or false for boolean. A null for a
                            // primitive parameter would make the constructor call fail.
                            values[i] = Array.get(Array.newInstance(types[i], 1), 0);
                        }
                    }
                    try {
                        // Exceptions thrown by the record's own constructor arrive as
                        // InvocationTargetException and are rethrown as JsonParseException naming
                        // the record.
                        return (T) canonical.newInstance(values);
                    } catch (ReflectiveOperationException e) {
                        throw new JsonParseException("record invalido: " + raw.getSimpleName(), e);
                    }
                }
            };
        }
    }
}
