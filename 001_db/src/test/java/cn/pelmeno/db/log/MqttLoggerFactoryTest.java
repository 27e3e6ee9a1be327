package cn.pelmeno.db.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.pelmeno.db.core.ConfigReader;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.Test;

class MqttLoggerFactoryTest {

    @Test
    void publishThroughLoggerClient() throws Exception {
        MqttClient client = MqttLoggerFactory.build().client();
        assertTrue(client.isConnected());

        var config = ConfigReader.instance();
        var options = new MqttConnectOptions();
        options.setUserName(config.getProperty("knowall.mqtt.username", null));
        options.setPassword(config.getProperty("knowall.mqtt.password", null).toCharArray());
        var reader = new MqttClient(config.getProperty("knowall.mqtt.broker", null), "reader" + System.nanoTime(),
                new MemoryPersistence());
        reader.connect(options);
        var received = new CompletableFuture<String>();
        reader.subscribe("knowall/test", 1, (topic, message) -> received.complete(new String(message.getPayload())));

        client.publish("knowall/test", "logged".getBytes(), 1, false);
        assertEquals("logged", received.get(5, TimeUnit.SECONDS));
        reader.disconnect();
    }
}
