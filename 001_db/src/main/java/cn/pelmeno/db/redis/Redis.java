package cn.pelmeno.db.redis;

import cn.pelmeno.db.core.Utils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * One Jedis connection borrowed from a process-wide pool; close() gives it back.
 */
public class Redis implements AutoCloseable {
    private static JedisPool pool;
    private final Jedis jedis;

    public Redis() {
        jedis = getPool().getResource();
    }

    private static synchronized JedisPool getPool() {
        if (pool == null) {
            var config = new RedisConfig();
            String password = Utils.isEmpty(config.password()) ? null : config.password();
            pool = new JedisPool(new JedisPoolConfig(), config.host(), config.port(), Protocol.DEFAULT_TIMEOUT, password);
        }
        return pool;
    }

    public boolean setnx(String key, String value) {
        return jedis.setnx(key, value) == 1;
    }

    public void expire(String key, long seconds) {
        jedis.expire(key, seconds);
    }

    public String get(String key) {
        return jedis.get(key);
    }

    public void del(String key) {
        jedis.del(key);
    }

    @Override
    public void close() {
        jedis.close();
    }
}
