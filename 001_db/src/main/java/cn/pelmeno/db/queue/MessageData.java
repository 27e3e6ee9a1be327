/*
 * Carries one message: its payload, its group, its level and sequence place in that group, a
 * delay, a master flag, a remark and its consume count. It is filled either from JSON text or from
 * a stored row, and toString() gives the JSON that is published. The abandon flag, the manager and
 * the queue have @JsonIgnore getters, so they stay out of that JSON.
 */
package cn.pelmeno.db.queue;

import cn.pelmeno.db.core.DataRow;
import cn.pelmeno.db.core.Datetime;
import cn.pelmeno.db.core.Datetime.DateType;
import cn.pelmeno.db.core.IHandle;
import cn.pelmeno.db.core.SpringBean;
import cn.pelmeno.db.core.Utils;
import cn.pelmeno.db.queue.rabbitmq.QueueSupplier;
import cn.pelmeno.db.queue.sqlmq.SqlmqContainer;
import cn.pelmeno.db.tool.JsonTool;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One queued message; its JSON is what goes through RabbitMQ.
 */
public class MessageData implements MessageProps {
    private String groupId;
    private String msgId;
    private String data;
    private int sleep;
    private int curLevel;
    private int maxLevel;
    private int curSequence;
    private int maxSequence;
    private boolean master;
    private String remark;
    // consume_times_ of its row
    private int frequency;
    /**
     * Set only by setAbandon, so it is false on every new object.
     */
    private boolean abandon;
    private MessageManager manager;
    private AbstractQueue queue;

    public MessageData loadFrom(String json) {
        // Parses into a fresh object and copies the message fields, leaving this object's abandon,
        // manager and queue as they are.
        MessageData source = JsonTool.fromJson(json, MessageData.class);
        this.groupId = source.groupId;
        this.msgId = source.msgId;
        this.data = source.data;
        this.sleep = source.sleep;
        this.curLevel = source.curLevel;
        this.maxLevel = source.maxLevel;
        this.curSequence = source.curSequence;
        this.maxSequence = source.maxSequence;
        this.master = source.master;
        this.remark = source.remark;
        this.frequency = source.frequency;
        return this;
    }

    /**
     * From a row of s_sqlmq_info.
     */
    public MessageData loadFrom(DataRow row) {
        // Empty columns read as "" for text and 0 for numbers.
        this.groupId = row.getString("group_code_");
        this.msgId = row.getString("UUID_");
        this.data = row.getString("message_");
        this.sleep = row.getInt("delayTime_");
        this.curLevel = row.getInt("level_");
        this.maxLevel = row.getInt("max_level_");
        this.curSequence = row.getInt("execution_sequence_");
        this.maxSequence = row.getInt("sequence_num_");
        // True for a Boolean true, a nonzero number, or the text "true" or "1".
        this.master = row.getBoolean("master_");
        this.remark = row.getString("remark_");
        this.frequency = row.getInt("consume_times_");
        return this;
    }

    @Override
    public void insertQueue(MessageManager manager, IHandle handle, boolean master, QueueSupplier<QueueItem> supplier) {
        // supplier.get() runs once here, and its item goes to SqlmqContainer with this message's
        // group and level.
        SpringBean.get(SqlmqContainer.class).insertItem(manager, handle, supplier.get(), groupId, curLevel, true);
    }

    /**
     * When the message is due: now plus its sleep seconds.
     */
    public Datetime getShowTime() {
        // Read from the clock at each call, e.g. sleep 30 at 10:00:00 gives 10:00:30.
        return new Datetime().inc(DateType.Second, sleep);
    }

    @JsonIgnore
    public boolean isGroupType() {
        // Null and empty group ids both mean no group, as sendMessage leaves it.
        return Utils.isNotEmpty(groupId);
    }

    @Override
    public String toString() {
        // The text that sendMessage publishes to RabbitMQ.
        return JsonTool.toJson(this);
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public int getSleep() {
        return sleep;
    }

    @Override
    public void setSleep(int sleep) {
        this.sleep = sleep;
    }

    @Override
    public int getCurLevel() {
        return curLevel;
    }

    public void setCurLevel(int curLevel) {
        this.curLevel = curLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }

    public int getCurSequence() {
        return curSequence;
    }

    public void setCurSequence(int curSequence) {
        this.curSequence = curSequence;
    }

    public int getMaxSequence() {
        return maxSequence;
    }

    public void setMaxSequence(int maxSequence) {
        this.maxSequence = maxSequence;
    }

    @Override
    public boolean isMaster() {
        return master;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public MessageData setRemark(String remark) {
        this.remark = remark;
        return this;
    }

    @Override
    public int getFrequency() {
        return frequency;
    }

    @JsonIgnore
    public boolean isAbandon() {
        return abandon;
    }

    /**
     * The consumer gives up: a failed result then turns the message Fail instead of Retry.
     */
    @Override
    public void setAbandon(String remark) {
        // Replaces any earlier remark.
        this.abandon = true;
        this.remark = remark;
    }

    @JsonIgnore
    @Override
    public MessageManager getManager() {
        return manager;
    }

    public void setManager(MessageManager manager) {
        this.manager = manager;
    }

    @JsonIgnore
    public AbstractQueue getQueue() {
        return queue;
    }

    public void setQueue(AbstractQueue queue) {
        this.queue = queue;
    }
}
