/*
 * Consumer contract: consume reports whether the message was handled, and getExpectedTimes feeds
 * MessageGroup's in-line run estimate.
 */
package cn.pelmeno.db.queue;

import java.util.function.Consumer;

public interface OnStringMessage {

    boolean consume(MessageManager manager, MessageProps data, Consumer<Boolean> callback);

    // 毫秒数
    default int getExpectedTimes() {
        return 1000;
    }

    public String getId();
}
