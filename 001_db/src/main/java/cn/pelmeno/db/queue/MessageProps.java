/*
 * Read view of one queued message handed to consumers, with its ids, payload, delay, remark,
 * frequency and level, plus calls to abandon it or insert follow-up queue items.
 */
package cn.pelmeno.db.queue;

import cn.pelmeno.db.core.IHandle;
import cn.pelmeno.db.queue.rabbitmq.QueueSupplier;

public interface MessageProps {

    String getGroupId();

    String getMsgId();

    String getData();

    int getSleep();

    String getRemark();

    int getFrequency();

    void setAbandon(String remark);

    void setSleep(int sleep);

    MessageProps setRemark(String remark);
    
    int getCurLevel();

    void insertQueue(MessageManager manager, IHandle handle, boolean master, QueueSupplier<QueueItem> supplier);

    MessageManager getManager();

    boolean isMaster();
}
