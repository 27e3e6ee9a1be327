package cn.pelmeno.db.redis;

import cn.pelmeno.db.core.ConfigReader;

public class RedisConfig {
    private final ConfigReader config = ConfigReader.instance();

    public String host() {
        return config.getProperty("redis.host", "localhost");
    }

    public int port() {
        return Integer.parseInt(config.getProperty("redis.port", "6379"));
    }

    public String password() {
        return config.getProperty("redis.password", null);
    }
}
