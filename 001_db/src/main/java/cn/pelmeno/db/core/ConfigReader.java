/*
 * Looks up settings by key: a JVM system property with that key wins, then the value from
 * application.properties on the classpath, then the caller's default. Spring builds one instance
 * as a bean through the public constructor, while instance() lazily builds a separate shared one
 * for code outside Spring. Both read the file once, when they are constructed. The typed and list
 * getters all go through getProperty(key, def).
 */
package cn.pelmeno.db.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * Reads application.properties from the classpath; a JVM system property of the same key wins.
 */
@Component
public class ConfigReader {
    public static final List<String> Server_Version = List.of("app.version");
    private static ConfigReader instance;
    private final Properties properties = new Properties();

    public ConfigReader() {
        // A missing file leaves the properties empty, so only system properties and defaults
        // apply.
        try (InputStream input = ConfigReader.class.getClassLoader().getResourceAsStream("application.properties")) {
            if (input != null)
                properties.load(input);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static synchronized ConfigReader instance() {
        if (instance == null)
            instance = new ConfigReader();
        return instance;
    }

    public String getProperty(String key, String def) {
        // The file value is the fallback of System.getProperty, e.g. app.version=1.0 in the file
        // with -Dapp.version=2.0 gives 2.0.
        String value = System.getProperty(key, properties.getProperty(key));
        return value != null ? value : def;
    }

    /**
     * The value of the first key that is set.
     */
    public String getProperty(List<String> keys, String def) {
        for (String key : keys) {
            String value = getProperty(key, null);
            if (value != null)
                return value;
        }
        return def;
    }

    public boolean getBoolean(String key, boolean def) {
        String value = getProperty(key, null);
        // Only "true" in any case or "1" count as true; any other set value, such as "yes", gives
        // false, not def.
        return value != null ? "true".equalsIgnoreCase(value) || "1".equals(value) : def;
    }

    public String getAppProduct() {
        return getProperty("app.product", "");
    }

    public String getIndustry() {
        return getProperty("app.industry", "");
    }
}
