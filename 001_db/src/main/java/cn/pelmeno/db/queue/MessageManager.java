/*
 * Contract for message group managers: messages are added one at a time, then started with
 * synchronous and asynchronous wait times, and a shared options map is read and written through
 * default methods.
 */
package cn.pelmeno.db.queue;

import cn.pelmeno.db.core.StateMessage;

import java.util.HashMap;

public interface MessageManager {
    public static final String Option_order = "order";
    public static final String Option_token = "token";

    MessageData addItem(QueueItem queue);

    /**
     * Zero for both waits means no in-line run and no waiting for an asynchronous result.
     */
    default StateMessage start() {
        return this.start(0, 0);
    }

    /**
     * @param nowWaitingTime  默认启动同步
     * @param asynWaitingTime 默认启动异步
     * @return 同步返回成功，异步返回请稍等
     */
    StateMessage start(int nowWaitingTime, int asynWaitingTime);

    /**
     * The cast is unchecked and clazz is not consulted, so a wrong type surfaces as
     * ClassCastException where the caller assigns the result.
     */
    default <T> T getOption(String key, Class<T> clazz) {
        return (T) getOptions().get(key);
    }

    default MessageManager setOption(String key, Object value) {
        getOptions().put(key, value);
        return this;
    }

    HashMap<String, Object> getOptions();

    boolean isAsync();
}
