/*
 * Converts java.util.Date to and from JSON for Gson. Dates are written as epoch milliseconds. On
 * reading, a number is taken as milliseconds and a string goes through
 * ApiClient.parseDateOrDatetime, so that client's lenient setting also governs dates here.
 */
package org.apache.bdsp.client;

import java.io.IOException;
import java.util.Date;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * java.util.Date as Atlas sends it, epoch milliseconds; a string is parsed as an ISO date or
 * date-time.
 */
public class DateAdapter extends TypeAdapter<Date> {
    private final ApiClient apiClient;

    public DateAdapter(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    @Override
    public void write(JsonWriter out, Date date) throws IOException {
        if (date == null) {
            out.nullValue();
        } else {
            out.value(date.getTime());
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        JsonToken token = in.peek();

        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // A number such as 1000 becomes one second past the epoch, and the string "2021-03-04"
        // becomes midnight UTC.
        return token == JsonToken.NUMBER ? new Date(in.nextLong()) : apiClient.parseDateOrDatetime(in.nextString());
    }
}
