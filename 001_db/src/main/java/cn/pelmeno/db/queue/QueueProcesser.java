/*
 * Callback contract for message text as a plain String rather than RocketMQ MessageView.
 */
package cn.pelmeno.db.queue;

/**
 * 消息处理回调，参数为消息内容
 */
public interface QueueProcesser {
    boolean processMessage(String msgBody);
}
