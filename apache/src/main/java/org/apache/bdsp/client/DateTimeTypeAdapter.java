/*
 * Converts Joda DateTime for Gson, writing DateTime.toString's ISO form with its offset and
 * reading back either epoch milliseconds or an ISO string; JSON null maps to null in both
 * directions.
 */
package org.apache.bdsp.client;

import java.io.IOException;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.joda.time.DateTime;

/**
 * Joda DateTime: written as an ISO date-time; read from epoch milliseconds or an ISO string.
 */
public class DateTimeTypeAdapter extends TypeAdapter<DateTime> {
    @Override
    public void write(JsonWriter out, DateTime date) throws IOException {
        if (date == null) {
            out.nullValue();
        } else {
            out.value(date.toString());
        }
    }

    @Override
    public DateTime read(JsonReader in) throws IOException {
        JsonToken token = in.peek();

        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // new DateTime(long) places the instant in the JVM's default time zone, while
        // DateTime.parse keeps the offset the string carries.
        return token == JsonToken.NUMBER ? new DateTime(in.nextLong()) : DateTime.parse(in.nextString());
    }
}
