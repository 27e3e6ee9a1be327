/*
 * Setting summer.mq.enable before each test sends message groups to the remote queue service. Each
 * test then reads back what that service stored, through its messages endpoint. One test checks
 * recorded messages, options, queue names and levels, and that a second init on the same project
 * is refused. The other checks that a wrong token stops start and never shows up in the log.
 */
package cn.pelmeno.db.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.pelmeno.db.core.ConfigReader;
import cn.pelmeno.db.core.Handle;
import cn.pelmeno.db.queue.sqlmq.SqlmqSession;
import cn.pelmeno.db.tool.JsonTool;
import cn.pelmeno.db.tool.WebClient;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class RemoteSqlmqTest {
    @Autowired
    private RecordQueue recordQueue;
    @Autowired
    private SqlmqSession session;
    @Autowired
    private ConfigReader config;

    @BeforeEach
    void remote() {
        System.setProperty("summer.mq.enable", "1");
    }

    /**
     * Clears both properties so later tests inherit neither the remote switch nor the wrong token
     * set below.
     */
    @AfterEach
    void local() {
        System.clearProperty("summer.mq.enable");
        System.clearProperty("summer.mq.token");
    }

    @Test
    void groupRecordedByService() throws QueueInitException {
        // A random project keeps reruns apart. A second init on a project that already has a group
        // throws, as the last assertion shows.
        String project = "remote-" + UUID.randomUUID();
        MessageGroup group = new MessageGroup(new Handle(session), project).init();
        group.setOption(MessageManager.Option_order, "SO-1");
        group.addItem(new QueueItem(recordQueue, "ok-a"));
        group.addItem(new QueueItem(recordQueue, "ok-b"));
        // Items added after next() belong to the following level, so ok-c is reported with
        // curLevel 1.
        group.next().addItem(new QueueItem(recordQueue, "ok-c"));
        assertTrue(group.start().isOk());

        // The URL has the form host/product/industry/messages, with the token as a query
        // parameter; the groupId is posted in a map.
        String url = String.format("%s/%s/%s/messages?token=%s", config.getProperty("summer.mq.host", null),
                config.getAppProduct(), config.getIndustry(), config.getProperty("summer.mq.token", null));
        List<Map<String, Object>> messages = JsonTool.fromJson(WebClient.post(url, Map.of("groupId", group.groupId())),
                List.class, Map.class);
        assertEquals(3, messages.size());
        // Each stored message carries the group's options, and its queue name comes from
        // RecordQueue's @Description.
        assertEquals(Map.of("order", "SO-1"), messages.get(0).get("options"));
        assertEquals("record queue", messages.get(0).get("queueName"));
        Map<?, ?> last = (Map<?, ?>) messages.get(2).get("message");
        assertEquals("ok-c", last.get("data"));
        assertEquals(1, last.get("curLevel"));
        assertThrows(QueueInitException.class, () -> new MessageGroup(new Handle(session), project).init());
    }

    @Test
    void wrongTokenIsRefusedAndHidden(CapturedOutput output) {
        // A fresh random token cannot match the service's token. Because it is unique, the test
        // can also search for it in the captured output.
        String token = "secret-" + UUID.randomUUID();
        System.setProperty("summer.mq.token", token);
        MessageGroup group = new MessageGroup(new Handle(session), "remote-" + UUID.randomUUID());
        group.addItem(new QueueItem(recordQueue, "ok-a"));
        RuntimeException e = assertThrows(RuntimeException.class, group::start);
        assertEquals("token is invalid", e.getMessage());
        assertFalse(output.getAll().contains(token));
    }
}
