package cn.pelmeno.db.redis;

import cn.pelmeno.db.core.SpringBean;

/**
 * The running context's RedisClient, for code that Spring does not create.
 */
public class Redis implements AutoCloseable {
    private final RedisClient client = SpringBean.get(RedisClient.class);

    public boolean setnx(String key, String value) {
        return client.setnx(key, value);
    }

    public void expire(String key, long seconds) {
        client.expire(key, seconds);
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
