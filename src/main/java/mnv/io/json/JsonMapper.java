/*
 * Gives every caller of get the same single Jackson ObjectMapper, built once at class load.
 */
package mnv.io.json;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shared Jackson mapper.
 */
public final class JsonMapper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonMapper() {
    }

    public static ObjectMapper get() {
        return MAPPER;
    }
}
