/*
 * Session state kept in a property map that implementers supply; the getters and setters read and
 * write it, and close() empties it.
 */
package cn.pelmeno.db.core;

import java.util.Map;

public interface TaskSession {

    Map<String, Object> getProperties();

    default Object getProperty(String key) {
        return getProperties().get(key);
    }

    default void setProperty(String key, Object value) {
        getProperties().put(key, value);
    }

    default void close() {
        getProperties().clear();
    }

    boolean logon();
}
