/*
 * Reads and writes Map<String, Object> values for Gson as plain maps, lists, strings, numbers,
 * booleans and nulls. FACTORY decides for each declared type whether this adapter applies. read
 * walks the token stream recursively and builds insertion-ordered maps, so keys keep their JSON
 * order. write walks maps and collections itself and hands every other value to Gson's adapter for
 * its runtime class.
 */
package org.apache.bdsp.client;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * Maps of declared type Map&lt;String, Object&gt; (such as entity attributes), read with their
 * values: JSON objects become maps, arrays lists, and whole numbers Integer, or Long when they do
 * not fit, rather than Gson's Double. (Gson's own adapter for Object comes before any registered
 * one, so the maps holding the values are taken over.)
 */
public class CustomizedObjectTypeAdapter extends TypeAdapter<Object> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Matches only a parameterized type with exactly two arguments whose second is Object:
            // Map<String, Object> and HashMap<String, Object> match, while Map<String, String> and
            // a raw Map do not. The key type is not checked, and returning null lets Gson try its
            // next factory.
            Type[]  arguments    = type.getType() instanceof ParameterizedType ? ((ParameterizedType) type.getType()).getActualTypeArguments() : new Type[0];
            boolean objectValues = arguments.length == 2 && arguments[1] == Object.class;

            return Map.class.isAssignableFrom(type.getRawType()) && objectValues ? (TypeAdapter<T>) new CustomizedObjectTypeAdapter(gson) : null;
        }
    };

    private final Gson gson;

    private CustomizedObjectTypeAdapter(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        switch (in.peek()) {
            case BEGIN_ARRAY: {
                List<Object> list = new ArrayList<>();

                in.beginArray();
                while (in.hasNext()) {
                    list.add(read(in));
                }
                in.endArray();
                return list;
            }
            case BEGIN_OBJECT: {
                Map<String, Object> map = new LinkedHashMap<>();

                in.beginObject();
                while (in.hasNext()) {
                    map.put(in.nextName(), read(in));
                }
                in.endObject();
                return map;
            }
            case STRING:
                return in.nextString();
            case NUMBER: {
                // The number is read as text so its form decides the type: "1.0" and "1E3" become
                // Double, "42" becomes Integer 42, and "3000000000" becomes Long because casting
                // it to int gives -1294967296. A whole number beyond long's range makes
                // Long.parseLong throw NumberFormatException.
                String number = in.nextString();

                if (number.contains(".") || number.contains("e") || number.contains("E")) {
                    return Double.parseDouble(number);
                }
                long value = Long.parseLong(number);

                // The casts to Object stop the conditional from widening the int branch back to
                // long, which would make every whole number a Long.
                return value == (int) value ? (Object) (int) value : (Object) value;
            }
            case BOOLEAN:
                return in.nextBoolean();
            default:
                // Reached for a JSON null, which nextNull consumes.
                in.nextNull();
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else if (value instanceof Map) {
            out.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys are written through String.valueOf, so an Integer key 1 becomes the name
                // "1".
                out.name(String.valueOf(entry.getKey()));
                write(out, entry.getValue());
            }
            out.endObject();
        } else if (value instanceof Collection) {
            out.beginArray();
            for (Object element : (Collection<?>) value) {
                write(out, element);
            }
            out.endArray();
        } else {
            ((TypeAdapter<Object>) gson.getAdapter(value.getClass())).write(out, value);
        }
    }
}
