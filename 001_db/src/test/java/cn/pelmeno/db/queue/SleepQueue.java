/*
 * Consumer whose getSleep reports 2; it records each message in RecordQueue.consumed and succeeds.
 */
package cn.pelmeno.db.queue;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class SleepQueue extends AbstractStringQueue {

    @Override
    public int getSleep() {
        return 2;
    }

    @Override
    public boolean consume(MessageManager manager, MessageProps data, Consumer<Boolean> callback) {
        RecordQueue.consumed.add(data.getData());
        return true;
    }
}
