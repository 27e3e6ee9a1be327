/*
 * Maps a queue id to its display name and keeps per-queue consumer totals, both in table
 * s_sqlmq_queue_name. Names are read through a static Caffeine cache shared by every instance. A
 * lookup falls back to the id itself when no row exists. Registration inserts or renames rows but
 * returns early on most cache hits.
 */
package cn.pelmeno.db.queue.sqlmq;

import cn.pelmeno.db.core.Datetime;
import cn.pelmeno.db.core.Handle;
import cn.pelmeno.db.core.Utils;
import cn.pelmeno.db.dao.BatchScript;
import cn.pelmeno.db.mysql.MysqlQuery;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SqlmqName extends Handle {
    private final Logger log = LoggerFactory.getLogger(SqlmqName.class);
    private final String s_sqlmq_name = "s_sqlmq_queue_name";

    /**
     * Holds at most 1000 ids, and an entry unused for 30 minutes is dropped, so the next lookup
     * reads the table again.
     */
    public static final Cache<String, String> cache30 = Caffeine.newBuilder().maximumSize(1000)
            .expireAfterAccess(30, TimeUnit.MINUTES).build();

    String getQueueName(String queueId) {
        // On a miss the loader queries once and caches its result, including the fallback where
        // the id stands for its own name.
        return cache30.get(queueId, key -> {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select queue_class_,queue_name_ from %s", s_sqlmq_name);
            ds.addWhere().eq("queue_class_", key).build();
            ds.openReadonly();
            if (!ds.eof())
                return ds.getString("queue_name_");
            else
                return key;
        });

    }

    public void registerQueueName(String queueId, String queueName) {
        // A cached entry makes this return without touching the table, unless it is an id that
        // getQueueName cached as its own name and a real name is given now.
        String cached = cache30.getIfPresent(queueId);
        // Example: when the cache maps q1 to Orders, registering q1 as Billing returns here, so
        // the table keeps Orders until the entry expires. When the cache holds q1 to q1, Billing
        // goes on to be written.
        if (cached != null && (Utils.isEmpty(queueName) || !cached.equals(queueId)))
            return;

        if (Utils.isEmpty(queueName)) {
            queueName = queueId;
            log.warn(String.format("%s 缺少 Description 注解，请相关人员填上队列描述", queueName));
            cache30.put(queueId, queueId);
            return;
        }

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", s_sqlmq_name);
        ds.addWhere().eq("queue_class_", queueId).build();
        ds.open();
        // When a row with the same name already exists, the method returns without adding it to
        // the cache.
        if (!ds.eof()) {
            if (!queueName.equals(ds.getString("queue_name_"))) {
                ds.edit();
                ds.setValue("queue_name_", queueName);
                ds.post();
                cache30.put(queueId, queueName);
            }
            return;
        } else {
            ds.append();
            ds.setValue("queue_class_", queueId);
            ds.setValue("queue_name_", queueName);
            // New rows start with zero consumer time and zero count, and updateConsumerTime later
            // adds to both.
            ds.setValue("consumer_times_", 0);
            ds.setValue("consumer_count_", 0);
            ds.setValue("create_time_", new Datetime());
            ds.post();
        }
        cache30.put(queueId, queueName);
    }

    /**
     * Adds usedTime to consumer_times_ and one to consumer_count_ in a single statement. For a row
     * at 1000 and 4, a usedTime of 250 gives 1250 and 5. An id with no row changes nothing, and
     * the cache is not touched.
     */
    void updateConsumerTime(String queueId, long usedTime) {
        var ds = new BatchScript(this);
        ds.add("update %s set consumer_times_=consumer_times_+%s,consumer_count_=consumer_count_+1", s_sqlmq_name,
                usedTime);
        ds.add("where queue_class_='%s'", queueId);
        ds.exec();
    }
}
