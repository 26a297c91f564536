/*
 * Converts Joda LocalDate for Gson as yyyy-MM-dd text in both directions, for example 2021-03-04,
 * and maps JSON null to null.
 */
package org.apache.bdsp.client;

import java.io.IOException;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.joda.time.LocalDate;

/**
 * Joda LocalDate as an ISO date (yyyy-MM-dd).
 */
public class LocalDateTypeAdapter extends TypeAdapter<LocalDate> {
    @Override
    public void write(JsonWriter out, LocalDate date) throws IOException {
        if (date == null) {
            out.nullValue();
        } else {
            out.value(date.toString());
        }
    }

    @Override
    public LocalDate read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // Text that is not an ISO date, such as "04/03/2021", makes LocalDate.parse throw
        // IllegalArgumentException.
        return LocalDate.parse(in.nextString());
    }
}
