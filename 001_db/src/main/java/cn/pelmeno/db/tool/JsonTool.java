package cn.pelmeno.db.tool;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonTool {
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toJson(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return fromJson(json, mapper.getTypeFactory().constructType(clazz));
    }

    /**
     * For a parameterised type, e.g. fromJson(json, HashMap.class, String.class, String.class).
     */
    public static <T> T fromJson(String json, Class<T> clazz, Class<?>... parameterClasses) {
        return fromJson(json, mapper.getTypeFactory().constructParametricType(clazz, parameterClasses));
    }

    private static <T> T fromJson(String json, JavaType type) {
        try {
            return mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
