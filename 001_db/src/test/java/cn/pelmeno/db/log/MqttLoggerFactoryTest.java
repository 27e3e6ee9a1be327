package cn.pelmeno.db.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.pelmeno.db.core.ConfigReader;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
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

        // a second connection under the client's id makes the broker drop the first one
        var other = new MqttClient(config.getProperty("knowall.mqtt.broker", null), client.getClientId(),
                new MemoryPersistence());
        other.connect(options);
        for (int i = 0; i < 50 && client.isConnected(); i++)
            Thread.sleep(100);
        MqttClient next = MqttLoggerFactory.build().client();
        assertNotSame(client, next);
        assertTrue(next.isConnected());
        assertThrows(MqttException.class, () -> client.connect(options));
        other.disconnect();
        other.close();
    }
}
