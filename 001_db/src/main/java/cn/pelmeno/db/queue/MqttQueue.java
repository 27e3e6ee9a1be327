/*
 * Sends a text message to a host; Close and Refresh are command strings callers can pass as the
 * message.
 */
package cn.pelmeno.db.queue;

import org.springframework.stereotype.Component;

@Component
public interface MqttQueue {
    public static final String Close = "close";
    public static final String Refresh = "refresh";


    void send(String host, String message);
}
