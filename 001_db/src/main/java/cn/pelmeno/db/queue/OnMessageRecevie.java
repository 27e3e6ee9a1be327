/*
 * Callback contract for handling one RocketMQ MessageView, giving back a boolean result.
 */
package cn.pelmeno.db.queue;

import org.apache.rocketmq.client.apis.message.MessageView;

public interface OnMessageRecevie {
    boolean consume(MessageView messageView);
}
