package org.apache.bdsp.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.Date;

import org.apache.atlas.model.discovery.SearchParameters;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class JSON {

    private ApiClient apiClient;

    private Gson gson;
    /**
     * JSON constructor.
     *
     * @param apiClient An instance of ApiClient
     */
    public JSON(ApiClient apiClient) {
      this.apiClient = apiClient;
      GsonBuilder gsonBuilder = new GsonBuilder();
      // These adapters exist only in the Gson built here. setGson replaces it, so a replacement
      // must register its own adapters to keep them.
      gsonBuilder.registerTypeAdapter(Date.class, new DateAdapter(apiClient));
      gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeTypeAdapter());
      gsonBuilder.registerTypeAdapter(LocalDate.class, new LocalDateTypeAdapter());
      gsonBuilder.registerTypeAdapterFactory(CustomizedObjectTypeAdapter.FACTORY);
      // Atlas reads and writes a search operator by its symbol ("="), not its name (EQ)
      gsonBuilder.registerTypeAdapter(SearchParameters.Operator.class, (JsonSerializer<SearchParameters.Operator>) (op, type, context) -> new JsonPrimitive(op.getSymbol()));
      gsonBuilder.registerTypeAdapter(SearchParameters.Operator.class, (JsonDeserializer<SearchParameters.Operator>) (json, type, context) -> SearchParameters.Operator.fromString(json.getAsString()));
      gson = gsonBuilder.create();
    }

    /**
     * Get Gson.
     *
     * @return Gson
     */
    public Gson getGson() {
      return gson;
    }

    /**
     * Set Gson.
     *
     * @param gson Gson
     */
    public void setGson(Gson gson) {
      this.gson = gson;
    }

    /**
     * Serialize the given Java object into JSON string.
     *
     * @param obj Java object
     * @return JSON string
     */
    public String serialize(Object obj) {
      return gson.toJson(obj);
    }

    /**
     * Deserialize the given JSON string to Java object.
     *
     * @param <T>        Type
     * @param body       The JSON string
     * @param returnType The type to deserialize into
     * @return The deserialized Java object
     */
    @SuppressWarnings("unchecked")
    public <T> T deserialize(String body, Type returnType) {
      try {
        // Lenient reading also accepts non-strict JSON such as unquoted strings or single-quoted
        // names.
        if (apiClient.isLenientOnJson()) {
          JsonReader jsonReader = new JsonReader(new StringReader(body));
          jsonReader.setLenient(true);
          return gson.fromJson(jsonReader, returnType);
        } else {
          return gson.fromJson(body, returnType);
        }
      } catch (JsonParseException e) {
        // Fallback processing when failed to parse JSON form response body:
        // return the response body string directly for the String return type;
        if (returnType.equals(String.class)) {
          // A body that is not valid JSON is returned as-is when a String is requested.
          return (T) body;
        } else if (returnType.equals(Date.class)) {
          // parse date
          return (T) apiClient.parseDateOrDatetime(body);
        } else {
          // For any other return type the original parse error is rethrown unchanged.
          throw (e);
        }
      }
    }
}
