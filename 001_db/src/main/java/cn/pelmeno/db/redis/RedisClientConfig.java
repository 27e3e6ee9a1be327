/*
 * Builds the Redis beans: a pooled Jedis connection factory aimed at the host, port and password
 * read from a new RedisConfig, and a message listener container running on that factory. Bean
 * methods here call each other directly, and inside a @Configuration class those calls return the
 * shared bean, not a new object.
 */
package cn.pelmeno.db.redis;

import java.time.Duration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

import redis.clients.jedis.JedisPoolConfig;

@Configuration
public class RedisClientConfig {

    /**
     * The pool allows up to 1024 connections in total and keeps at most 200 idle. A borrower waits
     * at most 10000 ms, that is 10 seconds, before failing.
     */
    private static final int MAX_ACTIVE = 1024;
    private static final int MAX_IDLE = 200;
    private static final int MAX_WAIT = 10000;
    private static final boolean TEST_ON_BORROW = true;

    @Bean
    JedisConnectionFactory jedisConnectionFactory() {
        var config = new RedisConfig();
        JedisConnectionFactory jedisConnectionFactory = new JedisConnectionFactory(jedisPoolConfig());
        jedisConnectionFactory.getStandaloneConfiguration().setHostName(config.host());
        jedisConnectionFactory.getStandaloneConfiguration().setPort(config.port());
        jedisConnectionFactory.getStandaloneConfiguration().setPassword(config.password());
        return jedisConnectionFactory;
    }

    @Bean
    RedisMessageListenerContainer redisContainer() {
        final RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        // Returns the same singleton factory that Spring registered, so the container and the
        // template-side users share one pool.
        container.setConnectionFactory(jedisConnectionFactory());
        return container;
    }

    @Bean
    public JedisPoolConfig jedisPoolConfig() {
        var poolConfig = new JedisPoolConfig();
        // 设置最大连接数, 默认8个
        poolConfig.setMaxTotal(MAX_ACTIVE);
        // 设置空闲连接
        poolConfig.setMaxIdle(MAX_IDLE);
        // 设置最大阻塞时间，记住是毫秒数milliseconds
        poolConfig.setMaxWait(Duration.ofMillis(MAX_WAIT));
        // 对拿到的connection进行validateObject校验
        poolConfig.setTestOnBorrow(TEST_ON_BORROW);
        // Connections are also validated when returned and during idle scans, not only when
        // borrowed, so a broken connection can be dropped before a caller receives it.
        poolConfig.setTestOnReturn(true);
        poolConfig.setTestWhileIdle(true);
        // 空闲连接检测的运行间隔
        poolConfig.setTimeBetweenEvictionRuns(Duration.ofMillis(30000));
        // 在每次检测周期中检测的connection个数
        poolConfig.setNumTestsPerEvictionRun(10);
        // 可用的connection在池中没有任何动作的最小时限，这个值应该比检测的运行间隔大。
        poolConfig.setMinEvictableIdleDuration(Duration.ofMillis(60000));
        return poolConfig;
    }
}
