/*
 * Ties each queue bean to a durable RabbitMQ queue named by getId(). After all singletons exist,
 * each queue opens its own channel on one connection shared by every queue, declares its queue and
 * consumes it. Each message body is passed as UTF-8 text, together with the queue, to the
 * SqlmqContainer bean. Publishing goes through the same channel, so sendMessage and pushToRabbitMQ
 * work only after start-up has set the channel.
 */
package cn.pelmeno.db.queue;

import cn.pelmeno.db.core.ConfigReader;
import cn.pelmeno.db.core.ServerConfig;
import cn.pelmeno.db.core.SpringBean;
import cn.pelmeno.db.queue.sqlmq.SqlmqContainer;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A queue of the message groups; subclasses are Spring beans. Each consumes its own RabbitMQ queue,
 * named by getId(), from start-up and hands every delivery to SqlmqContainer.
 */
public abstract class AbstractQueue implements OnStringMessage, SmartInitializingSingleton {
    private static Connection connection;
    private Channel channel;

    @Autowired
    private ServerConfig serverConfig;

    /**
     * The class name and the app version, e.g. "OrderQueue-1.0.0".
     */
    @Override
    public String getId() {
        // The app version is part of the name, so a new version reads and writes a new queue.
        return String.format("%s-%s", getClass().getSimpleName(), serverConfig.getAppVersion());
    }

    /**
     * Seconds a message waits before it is due.
     */
    public int getSleep() {
        return 0;
    }

    /**
     * Sends one message outside any group.
     */
    public void sendMessage(String data) {
        // No group id is set, so isGroupType() is false for this message.
        MessageData message = new MessageData();
        message.setData(data);
        pushToRabbitMQ(message.toString());
    }

    public void pushToRabbitMQ(String message) {
        try {
            // The default exchange "" routes by name, so the message goes to the queue named
            // getId(); PERSISTENT_TEXT_PLAIN marks it persistent.
            channel.basicPublish("", getId(), MessageProperties.PERSISTENT_TEXT_PLAIN,
                    message.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void afterSingletonsInstantiated() {
        try {
            channel = connection().createChannel();
            // Durable, not exclusive and not auto-deleted, so the queue and its persistent
            // messages outlive a broker restart and this connection.
            channel.queueDeclare(getId(), true, false, false, null);
            // autoAck is true: RabbitMQ drops a message once it is delivered, whatever consume
            // does with it.
            channel.basicConsume(getId(), true, (tag, delivery) -> SpringBean.get(SqlmqContainer.class)
                    .consume(this, new String(delivery.getBody(), StandardCharsets.UTF_8)), tag -> {
                    });
        } catch (IOException | TimeoutException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Synchronized so that queues starting together open only one connection; missing settings
     * fall back to defaults, and a non-numeric rabbitmq.port throws NumberFormatException.
     */
    private static synchronized Connection connection() throws IOException, TimeoutException {
        if (connection == null) {
            ConfigReader config = ConfigReader.instance();
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(config.getProperty("rabbitmq.host", "localhost"));
            factory.setPort(Integer.parseInt(config.getProperty("rabbitmq.port", "5672")));
            factory.setUsername(config.getProperty("rabbitmq.username", "guest"));
            factory.setPassword(config.getProperty("rabbitmq.password", "guest"));
            connection = factory.newConnection();
        }
        return connection;
    }
}
