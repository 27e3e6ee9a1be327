/*
 * Test consumer that first appends each message's text to a static list, then picks the outcome
 * from how the text begins. SleepQueue writes to the same list. Tests ask consumed(...) which of
 * their own messages ran, so entries left by other tests do not disturb them.
 */
package cn.pelmeno.db.queue;

import cn.pelmeno.db.core.Handle;
import cn.pelmeno.db.queue.sqlmq.SqlmqSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * Records what it consumes; the data's prefix says how the consume ends.
 */
@Component
@Description("record queue")
public class RecordQueue extends AbstractStringQueue {
    /**
     * Appends from consumer threads can run while a test reads this list. Nothing shown here ever
     * clears it.
     */
    public static final List<String> consumed = new CopyOnWriteArrayList<>();
    @Autowired
    private SqlmqSession session;

    /**
     * Keeps the order of consumption and any repeats: with consumed [a, x, a] and data [a], the
     * result is [a, a].
     */
    public static List<String> consumed(List<String> data) {
        return consumed.stream().filter(data::contains).toList();
    }

    @Override
    public boolean consume(MessageManager manager, MessageProps data, Consumer<Boolean> callback) {
        String text = data.getData();
        consumed.add(text);
        if (text.startsWith("false"))
            return false;
        if (text.startsWith("retry"))
            return data.getFrequency() > 0;
        if (text.startsWith("abandon")) {
            data.setAbandon("given up");
            return false;
        }
        if (text.startsWith("throw"))
            throw new IllegalStateException("thrown");
        if (text.startsWith("slow"))
            try {
                Thread.sleep(3100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        if (text.startsWith("insert"))
            data.insertQueue(manager, new Handle(session), false, () -> new QueueItem(this, "added-" + text));
        return true;
    }
}
