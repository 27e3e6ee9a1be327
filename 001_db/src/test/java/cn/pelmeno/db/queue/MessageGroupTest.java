package cn.pelmeno.db.queue;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.pelmeno.db.core.DataRow;
import cn.pelmeno.db.core.DataSet;
import cn.pelmeno.db.core.Handle;
import cn.pelmeno.db.core.IHandle;
import cn.pelmeno.db.core.StateMessage;
import cn.pelmeno.db.queue.sqlmq.SqlmqContainer;
import cn.pelmeno.db.queue.sqlmq.SqlmqQueue.StatusEnum;
import cn.pelmeno.db.queue.sqlmq.SqlmqSession;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class MessageGroupTest {
    @Autowired
    private SqlmqContainer container;
    @Autowired
    private RecordQueue recordQueue;
    @Autowired
    private SleepQueue sleepQueue;
    @Autowired
    private SqlmqSession session;

    private IHandle handle() {
        return new Handle(session);
    }

    private static String id(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }

    private MessageGroup group(String project, String... levels) {
        MessageGroup group = new MessageGroup(handle(), project);
        for (int i = 0; i < levels.length; i++) {
            if (i > 0)
                group.next();
            group.addItem(new QueueItem(recordQueue, levels[i]));
        }
        return group;
    }

    private DataRow message(String msgId) {
        return container.searchMessageByUid(msgId).current();
    }

    private StatusEnum status(String msgId) {
        return message(msgId).getEnum("status_", StatusEnum.class);
    }

    @Test
    void startNowInLevelOrder() {
        String a = id("ok"), b = id("ok"), c = id("ok");
        MessageGroup group = group(null, a, c);
        group.next();
        group.addItem(new QueueItem(recordQueue, b));
        StateMessage result = group.start(5, 0);
        assertEquals(MessageGroup.ExecuteNowOK, result.getState());
        assertEquals(List.of(a, c, b), RecordQueue.consumed(List.of(a, b, c)));
        assertTrue(container.sqlmqGroup.getLatestGroupById(group.groupId()).isEmpty());

        String failed = id("false"), after = id("ok");
        assertFalse(group(null, failed, after).start(5, 0).isOk());
        assertEquals(List.of(failed), RecordQueue.consumed(List.of(failed, after)));
    }

    @Test
    void startAsyncThroughSqlmqAndRabbitMQ() {
        String a = id("ok"), b = id("ok"), c = id("ok");
        MessageGroup group = new MessageGroup(handle(), id("project"));
        group.addItem(new QueueItem(recordQueue, a));
        group.addItem(new QueueItem(recordQueue, b));
        group.next().addItem(new QueueItem(recordQueue, c));
        StateMessage result = group.start(0, 20);
        assertTrue(result.isOk());
        assertEquals(c, RecordQueue.consumed(List.of(a, b, c)).get(2));

        DataSet info = container.findGroupInfo(group.groupId());
        assertEquals(3, info.size());
        assertEquals(3, info.head().getInt("total_"));
        assertEquals(3, info.head().getInt("done_num_"));
        assertTrue(info.head().hasValue("stop_time_"));
        while (info.fetch())
            assertEquals(StatusEnum.Finish, info.getEnum("status_", StatusEnum.class));
    }

    @Test
    void slowRunIsReported(CapturedOutput output) {
        assertTrue(group(null, id("slow")).start(0, 20).isOk());
        await().atMost(Duration.ofSeconds(5)).until(() -> output.getOut().contains("RecordQueue 队列执行耗时"));
    }

    @Test
    void sleepingMessageWaitsForItsTime() {
        String data = id("sleep");
        MessageGroup group = new MessageGroup(handle(), id("project"));
        MessageData message = group.addItem(new QueueItem(sleepQueue, data));
        assertEquals(MessageGroup.ExecuteAsynSlow, group.start(0, 1).getState());
        assertEquals(StatusEnum.Wait, status(message.getMsgId()));
        assertTrue(RecordQueue.consumed(List.of(data)).isEmpty());
        await().atMost(Duration.ofSeconds(20)).until(() -> status(message.getMsgId()) == StatusEnum.Finish);
        assertEquals(List.of(data), RecordQueue.consumed(List.of(data)));
    }

    @Test
    void initRefusesUnfinishedProject() throws QueueInitException {
        String project = id("project");
        MessageGroup group = new MessageGroup(handle(), project).init();
        group.addItem(new QueueItem(sleepQueue, id("sleep")));
        group.start();
        assertThrows(QueueInitException.class, () -> new MessageGroup(handle(), project).init());
        await().atMost(Duration.ofSeconds(20)).until(() -> container.inProgress(project).isEmpty());
        new MessageGroup(handle(), project).init();
    }

    @Test
    void retryAndAbandon() {
        String retry = id("retry");
        MessageGroup group = group(id("project"), retry);
        assertTrue(group.start(0, 20).isOk());
        assertEquals(List.of(retry, retry), RecordQueue.consumed(List.of(retry)));

        String abandon = id("abandon"), skipped = id("ok"), master = id("ok");
        group = group(id("project"), abandon, skipped);
        MessageData masterData = group.next().addItem(new QueueItem(recordQueue, master));
        masterData.setMaster(true);
        group.start();
        await().atMost(Duration.ofSeconds(10)).until(() -> status(masterData.getMsgId()) == StatusEnum.Finish);
        assertEquals(List.of(abandon, master), RecordQueue.consumed(List.of(abandon, skipped, master)));
        DataSet info = container.findGroupInfo(group.groupId());
        assertEquals(3, info.size());
        while (info.fetch()) {
            if (abandon.equals(info.getString("message_")))
                assertEquals(StatusEnum.Fail, info.getEnum("status_", StatusEnum.class));
            if (skipped.equals(info.getString("message_")))
                assertEquals(StatusEnum.Sleep, info.getEnum("status_", StatusEnum.class));
        }
    }

    @Test
    void failedAppendRetriesUntilTenth() {
        String data = id("throw");
        recordQueue.append(data);
        DataRow headIn = new DataRow().setValue("queue_", recordQueue.getId())
                .setValue("status_", StatusEnum.Fail.ordinal());
        await().atMost(Duration.ofSeconds(90)).until(() -> {
            DataSet failed = container.searchMessages(headIn);
            while (failed.fetch())
                if (data.equals(failed.getString("message_")))
                    return failed.getInt("consume_times_") == 10;
            return false;
        });
        assertEquals(10, RecordQueue.consumed(List.of(data)).size());
    }

    @Test
    void insertIntoRunningGroup() {
        String insert = id("insert"), last = id("ok");
        MessageGroup group = group(id("project"), insert, last);
        assertTrue(group.start(0, 20).isOk());
        String added = "added-" + insert;
        assertEquals(List.of(insert, added, last), RecordQueue.consumed(List.of(insert, added, last)));
        DataSet info = container.findGroupInfo(group.groupId());
        assertEquals(3, info.head().getInt("done_num_"));
        assertEquals(3, info.size());
        while (info.fetch())
            if (added.equals(info.getString("message_")))
                assertEquals(1, info.getInt("level_"));
    }

    @Test
    void adminCalls() {
        String project = id("project"), order = id("SO");
        String a = id("ok"), b = id("ok");
        MessageGroup group = group(project, a, b);
        group.setOption(MessageManager.Option_order, order);
        assertTrue(group.start(0, 20).isOk());

        DataSet info = container.findGroupInfo(group.groupId());
        assertEquals(project, info.head().getString("project_"));
        String msgId = info.current().getString("UUID_");
        int named = 0;
        while (info.fetch())
            if ("record queue".equals(info.getString("queue_name_")))
                named++;
        assertEquals(2, named);

        DataSet found = container.searchMessages(new DataRow().setValue("queue_", recordQueue.getId())
                .setValue("status_", StatusEnum.Finish.ordinal()));
        int matched = 0;
        while (found.fetch())
            if (group.groupId().equals(found.getString("group_code_")))
                matched++;
        assertEquals(2, matched);

        container.updateMessageStatus(StatusEnum.Fail.ordinal(), List.of(msgId));
        assertEquals(StatusEnum.Fail, status(msgId));

        DataSet groups = container.getQueueGroup(new DataRow().setValue("project_", project));
        assertEquals(1, groups.size());
        assertEquals(group.groupId(), groups.getString("group_code_"));
        assertEquals(2, container.searchGroupCodeMessages(List.of(group.groupId()),
                new DataRow().setValue("order", order.substring(3))).size());
        assertEquals(0, container.searchGroupCodeMessages(List.of(group.groupId()),
                new DataRow().setValue("order", "none")).size());

        assertSame(recordQueue, container.getQueue(recordQueue.getId()));
        assertNull(container.getQueue("none"));
        assertEquals(group.groupId(), container.getLatestGroup(project).orElseThrow().getGroupId());
        assertTrue(container.inProgress(project).isEmpty());
    }

    @Test
    void invalidGroupsAreRefused() {
        MessageGroup empty = new MessageGroup(handle());
        assertThrows(RuntimeException.class, empty::next);
        assertFalse(empty.start().isOk());

        MessageGroup shared = group(null, id("ok"));
        shared.addItem(new QueueItem(recordQueue, id("ok"))).setMaster(true);
        assertFalse(shared.start().isOk());

        MessageGroup twoMasters = group(null, id("ok"), id("ok"));
        twoMasters.addItem(new QueueItem(recordQueue, id("ok"))).setMaster(true);
        twoMasters.next().addItem(new QueueItem(recordQueue, id("ok"))).setMaster(true);
        assertFalse(twoMasters.start().isOk());

        for (MessageGroup group : List.of(empty, shared, twoMasters))
            assertTrue(container.sqlmqGroup.getLatestGroupById(group.groupId()).isEmpty());
    }
}
