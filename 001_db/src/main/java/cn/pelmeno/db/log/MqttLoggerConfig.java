/*
 * Reads the MQTT broker address and login from the shared ConfigReader; each getter returns null
 * when its setting is absent.
 */
package cn.pelmeno.db.log;

import cn.pelmeno.db.core.ConfigReader;

public class MqttLoggerConfig {
    private final ConfigReader config = ConfigReader.instance();

    public String getBroker() {
        return config.getProperty("knowall.mqtt.broker", null);
    }

    public String getUsername() {
        return config.getProperty("knowall.mqtt.username", null);
    }

    public String getPassword() {
        return config.getProperty("knowall.mqtt.password", null);
    }
}
