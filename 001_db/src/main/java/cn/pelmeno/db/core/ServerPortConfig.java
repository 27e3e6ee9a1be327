/*
 * Holds server.port as Spring injects it, or 8080 when the setting is absent.
 */
package cn.pelmeno.db.core;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ServerPortConfig {
    @Value("${server.port:8080}")
    private int port;

    public int getPort() {
        return port;
    }
}
