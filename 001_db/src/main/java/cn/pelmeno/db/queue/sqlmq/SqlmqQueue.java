package cn.pelmeno.db.queue.sqlmq;

public class SqlmqQueue {

    /**
     * Stored in status_ of s_sqlmq_info as the ordinal.
     */
    public enum StatusEnum {
        Wait, Working, Sleep, Finish, Fail, Retry
    }
}
