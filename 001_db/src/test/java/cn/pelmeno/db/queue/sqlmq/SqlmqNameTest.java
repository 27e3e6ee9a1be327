/*
 * Checks how SqlmqName stores display names of queue classes in s_sqlmq_queue_name, how its
 * cache30 answers getQueueName, and how consumer times add up.
 */
package cn.pelmeno.db.queue.sqlmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.pelmeno.db.mysql.MysqlQuery;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class SqlmqNameTest {
    @Autowired
    private SqlmqName sqlmqName;

    /**
     * Reads the table directly, bypassing the cache, so assertions see what was written.
     */
    private MysqlQuery rows(String queueClass) {
        MysqlQuery query = new MysqlQuery(sqlmqName);
        query.add("select * from s_sqlmq_queue_name");
        query.addWhere().eq("queue_class_", queueClass).build();
        return query.open();
    }

    @Test
    void registerAndReadNames() {
        String id = "NameQueue" + System.nanoTime();
        sqlmqName.registerQueueName(id, "first name");
        assertEquals("first name", rows(id).getString("queue_name_"));
        // With the cached entry dropped, getQueueName still returns the stored name.
        SqlmqName.cache30.invalidate(id);
        assertEquals("first name", sqlmqName.getQueueName(id));

        SqlmqName.cache30.invalidate(id);
        // Registering the same class again updates its single row rather than adding a second one.
        sqlmqName.registerQueueName(id, "second name");
        MysqlQuery query = rows(id);
        assertEquals(1, query.size());
        assertEquals("second name", query.getString("queue_name_"));

        String unnamed = "Unnamed" + System.nanoTime();
        // An empty name writes no row, yet caches the class id as its own name. An unknown class
        // likewise reads back as its id.
        sqlmqName.registerQueueName(unnamed, "");
        assertTrue(rows(unnamed).eof());
        assertEquals(unnamed, SqlmqName.cache30.getIfPresent(unnamed));

        String missing = "Missing" + System.nanoTime();
        assertEquals(missing, sqlmqName.getQueueName(missing));
    }

    @Test
    void updateConsumerTime() {
        String id = "TimedQueue" + System.nanoTime();
        sqlmqName.registerQueueName(id, "timed");
        // Times add up and the count counts calls: 120 + 30 gives 150 over 2 calls.
        sqlmqName.updateConsumerTime(id, 120);
        sqlmqName.updateConsumerTime(id, 30);
        MysqlQuery query = rows(id);
        assertEquals(150, query.getInt("consumer_times_"));
        assertEquals(2, query.getInt("consumer_count_"));
    }
}
