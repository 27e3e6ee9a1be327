/*
 * Polls a message group every 200 ms until the group counts all its messages done or the time runs
 * out.
 */
package cn.pelmeno.db.queue;

import cn.pelmeno.db.core.DataRow;
import cn.pelmeno.db.core.Lang;
import cn.pelmeno.db.core.SpringBean;
import cn.pelmeno.db.core.StateMessage;
import cn.pelmeno.db.queue.sqlmq.SqlmqGroup;
import cn.pelmeno.db.tool.SimpleMessage;

import java.util.Optional;

public class AsyncMessage {

    /**
     * Waits up to seconds for the group's done count to reach its total.
     */
    public static StateMessage check(String groupId, int seconds) {
        SqlmqGroup sqlmqGroup = SpringBean.get(SqlmqGroup.class);
        // The long product avoids int overflow for long waits.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            Optional<DataRow> group = sqlmqGroup.getLatestGroupById(groupId);
            // A missing group counts as not done; because this check comes before the deadline
            // test, seconds of 0 still looks once.
            if (group.isPresent() && group.get().getInt("done_num_") >= group.get().getInt("total_"))
                return SimpleMessage.ok();
            if (System.currentTimeMillis() >= end)
                return SimpleMessage.fail(Lang.as("消息组未在等待时间内完成"));
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return SimpleMessage.fail(e.getMessage());
            }
        }
    }
}
