/*
 * Holds one lazily created Jackson ObjectMapper shared by every caller. It reads and writes fields
 * of any visibility while ignoring getters and setters, and it skips unknown JSON properties
 * instead of failing. string and object catch errors, print the stack trace and return null, while
 * objectOrThrow lets the IOException reach the caller.
 */
package uk.co.evrirel.vision.ws.volley;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class JacksonMapper {

    private static ObjectMapper MAPPER;

    /**
     * Synchronized so that concurrent first calls cannot build two mappers; later calls return the
     * same instance.
     */
    public static synchronized ObjectMapper get() {
        if (MAPPER == null) {
            MAPPER = new ObjectMapper();
            MAPPER.setVisibility(JsonMethod.ALL, JsonAutoDetect.Visibility.NONE);
            MAPPER.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
            MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }

        return MAPPER;
    }

    public static String string(Object data) {
        String json = null;
        try {
            json = get().writeValueAsString(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static <T> T objectOrThrow(String data, Class<T> type) throws IOException {
        return get().readValue(data, type);
    }

    public static <T> T object(String data, Class<T> type) {
        T result = null;
        try {
            result = objectOrThrow(data, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
