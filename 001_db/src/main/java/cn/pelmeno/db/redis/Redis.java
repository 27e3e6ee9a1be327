package cn.pelmeno.db.redis;

import cn.pelmeno.db.core.SpringBean;

import java.util.concurrent.TimeUnit;

/**
 * The running context's RedisClient, for code that Spring does not create.
 */
public class Redis implements AutoCloseable {
    private final RedisClient client = SpringBean.get(RedisClient.class);

    /**
     * Creates the key with its expiry in one command; true only for the call that created it.
     */
    public boolean setnx(String key, String value, long seconds) {
        return client.client().opsForValue().setIfAbsent(key, value, seconds, TimeUnit.SECONDS);
    }

    public String get(String key) {
        return client.get(key);
    }

    public void del(String key) {
        client.del(key);
    }

    @Override
    public void close() {
    }
}
