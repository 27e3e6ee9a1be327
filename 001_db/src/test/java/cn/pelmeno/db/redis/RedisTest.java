/*
 * Exercises RedisClient's string, hash, list, sorted-set and pub/sub commands against a live
 * Redis. It then checks that repeated script loads do not grow the server's client count. A second
 * test checks SingleLocker's lock and unlock.
 */
package cn.pelmeno.db.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.ZSetOperations.TypedTuple;

@SpringBootTest
class RedisTest {
    @Autowired
    private RedisClient redis;
    @Autowired
    private JedisConnectionFactory factory;

    @Test
    void redisClient() throws Exception {
        assertEquals(1024, factory.getPoolConfig().getMaxTotal());
        String key = "RedisTest." + System.nanoTime();
        redis.set(key, "a");
        // getSet returns the value it replaces, or null when the key did not exist.
        assertEquals("a", redis.getSet(key, "b"));
        assertEquals("b", redis.get(key));
        redis.del(key);
        assertNull(redis.getSet(key, "c"));
        redis.del(key);

        redis.hset(key, "f1", "v1");
        redis.hset(key, "f2", "v2");
        assertEquals("v1", redis.hget(key, "f1"));
        redis.hdel(key, "f1");
        assertEquals(List.of("f2"), List.copyOf(redis.hkeys(key)));
        redis.del(key);

        redis.lpush(key, "a", "b");
        redis.lpush(key, "c");
        // lpush a, b then c leaves c, b, a from left to right, so popping from the right yields a,
        // b, c.
        assertEquals("a", redis.rpop(key));
        assertEquals("b", redis.rpop(key));
        assertEquals("c", redis.rpop(key));
        redis.del(key);

        // zincrby returns the new score: 0 + 2 = 2, then 2 + 3 = 5.
        assertEquals(2.0, redis.zincrby(key, 2, "x"));
        assertEquals(5.0, redis.zincrby(key, 3, "x"));
        redis.zincrby(key, 1, "y");
        List<String> members = redis.zrangeWithScores(key, 0, 10).stream().map(TypedTuple::getValue).toList();
        assertEquals(List.of("y", "x"), members);
        // Here 0 and 4 act as score bounds, not ranks. Y at 1 falls inside and x at 5 falls
        // outside, whereas ranks 0 to 4 would cover both.
        assertEquals(List.of("y"), redis.zrangeWithScores(key, 0, 4).stream().map(TypedTuple::getValue).toList());
        redis.del(key);

        var received = new CompletableFuture<String>();
        MessageListener listener = (message, pattern) -> received.complete(message.toString());
        redis.subscribe(listener, key);
        // The pause lets the subscription take effect, since Redis pub/sub drops messages
        // published before a subscriber exists.
        Thread.sleep(500);
        redis.publish(key, "hello");
        assertEquals("hello", received.get(5, TimeUnit.SECONDS));
        redis.unsubscribe(listener);

        long clients = clients();
        // Each scriptLoad returns the script's 40-character SHA1 digest. Twenty calls must raise
        // connected clients by fewer than ten.
        for (int i = 0; i < 20; i++)
            assertEquals(40, redis.scriptLoad("return 1").length());
        assertTrue(clients() < clients + 10);
    }

    /**
     * Reads connected_clients from INFO clients; the try block returns the borrowed connection.
     */
    private long clients() {
        try (var connection = factory.getConnection()) {
            return Long.parseLong(connection.serverCommands().info("clients").getProperty("connected_clients"));
        }
    }

    @Test
    void singleLocker() {
        String name = "RedisTest." + System.nanoTime();
        assertTrue(SingleLocker.lock(this, name, 30));
        // A second lock on a held name fails until unlock frees it.
        assertFalse(SingleLocker.lock(this, name, 30));
        SingleLocker.unlock(name);
        assertTrue(SingleLocker.lock(this, name, 30));
        SingleLocker.unlock(name);
    }
}
