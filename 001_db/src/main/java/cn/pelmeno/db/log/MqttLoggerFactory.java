/*
 * Lazily creates one shared factory that owns a connection to an MQTT broker for logging, using
 * the configured broker address and credentials. The constructor tries to connect at once. After
 * that, client() returns null when the configuration is incomplete, or reconnects under the class
 * lock when the current connection has dropped.
 */
package cn.pelmeno.db.log;

import cn.pelmeno.db.core.Utils;
import cn.pelmeno.db.other.ApplicationEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttLoggerFactory {
    private static volatile MqttLoggerFactory instance;
    private volatile MqttClient client;
    /**
     * Set to true only after all three settings are found, so missing configuration keeps client()
     * returning null without any retry.
     */
    private AtomicBoolean online = new AtomicBoolean(false);

    /**
     * Double-checked locking on the volatile field keeps the factory to a single instance across
     * threads.
     */
    public static MqttLoggerFactory build() {
        if (instance != null) {
            return instance;
        }
        synchronized (MqttLoggerFactory.class) {
            if (instance == null) {
                instance = new MqttLoggerFactory();
            }
            return instance;
        }
    }

    private MqttLoggerFactory() {
        init();
    }

    public MqttClient client() {
        if (!online.get()) {
            return null;
        }

        if (client != null && client.isConnected()) {
            return client;
        }

        synchronized (MqttLoggerFactory.class) {
            if (client == null || !client.isConnected())
                init();
            return client;
        }
    }

    private void init() {
        MqttLoggerConfig config = new MqttLoggerConfig();
        if (Utils.isEmpty(config.getBroker())) {
            System.err.println("knowall.mqtt.broker 配置为空");
            return;
        }
        if (Utils.isEmpty(config.getUsername())) {
            System.err.println("knowall.mqtt.username 配置为空");
            return;
        }
        if (Utils.isEmpty(config.getPassword())) {
            System.err.println("knowall.mqtt.password 配置为空");
            return;
        }
        // The random six-character suffix keeps client ids from the same host distinct.
        String clientId = String.join("_", ApplicationEnvironment.hostname(), ApplicationEnvironment.hostIP(), "logger",
                Utils.getStrRandom(6));
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(config.getUsername());
        options.setPassword(config.getPassword().toCharArray());
        // Set before connecting, so a failed connect still lets later client() calls see a
        // disconnected client and run init again.
        online.set(true);
        try {
            // The client of a dropped or failed connection is released before it is replaced.
            if (client != null)
                client.close();
            client = new MqttClient(config.getBroker(), clientId, new MemoryPersistence());
            client.connect(options);
        } catch (MqttException e) {
            System.err.println(e.getMessage());
        }
    }

}
