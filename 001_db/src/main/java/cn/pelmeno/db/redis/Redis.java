package cn.pelmeno.db.redis;

import cn.pelmeno.db.core.SpringBean;

/**
 * The running context's RedisClient, for code that Spring does not create.
 */
public class Redis implements AutoCloseable {
    private final RedisClient client = SpringBean.get(RedisClient.class);

    /**
     * Creates the key with its expiry in one command; true only for the call that created it.
     */
    public boolean setnx(String key, String value, long seconds) {
        return client.setex(key, seconds, value);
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
