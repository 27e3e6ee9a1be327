package cn.pelmeno.db.redis;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Component;

@Component
public class RedisClient {
    private StringRedisTemplate redis;
    private RedisMessageListenerContainer redisContainer;

    @Resource
    public void setStringRedisTemplate(StringRedisTemplate redis) {
        this.redis = redis;
    }

    @Resource
    public void setRedisContainer(RedisMessageListenerContainer redisContainer) {
        this.redisContainer = redisContainer;
    }

    public void expire(String key, final long seconds) {
        // Has no effect when the key does not exist.
        redis.expire(key, seconds, TimeUnit.SECONDS);
    }

    public void hdel(final String key, final Object... fields) {
        redis.opsForHash().delete(key, fields);
    }

    public Object hget(String key, String field) {
        return redis.opsForHash().get(key, field);
    }

    public Map<Object, Object> hgetAll(String key) {
        return redis.opsForHash().entries(key);
    }

    public void hset(String key, String field, String value) {
        redis.opsForHash().put(key, field, value);
    }

    public void del(String key) {
        redis.delete(key);
    }

    public Set<Object> hkeys(String key) {
        return redis.opsForHash().keys(key);
    }

    public void subscribe(MessageListener listener, String topic) {
        // The listener is called on the container's threads for each message published to this
        // channel.
        redisContainer.addMessageListener(listener, ChannelTopic.of(topic));
    }

    public void unsubscribe(MessageListener listener) {
        redisContainer.removeMessageListener(listener);
    }

    /**
     * 发布消息
     * 
     * @param channel 频道
     * @param message 消息
     */
    public void publish(final String channel, final String message) {
        redis.convertAndSend(channel, message);
    }

    /**
     * 获取值
     * 
     * @param key 查询的键
     * @return 值
     */
    public String get(String key) {
        return redis.opsForValue().get(key);
    }

    /**
     * 设置新值，并返回旧值
     * 
     * @param key   键
     * @param value 新值
     * @return 旧值
     */
    public String getSet(String key, String value) {
        // Returns null when the key did not exist before.
        return redis.opsForValue().getAndSet(key, value);
    }

    /**
     * 按匹配模式取出所有的key
     */
    public Set<String> keys(String key) {
        // Takes a glob pattern such as "order:*" and runs KEYS over the whole keyspace.
        return redis.keys(key);
    }

    /**
     * Queue 队列:插入队列，数据从左边加入，右边取出，先入先出(FIFO)。
     * 
     * @param key     键
     * @param strings 数据
     */
    public void lpush(final String key, final String... strings) {
        // Pushes in argument order. lpush("k", "a", "b") leaves b,a, and rpop returns "a" first,
        // which gives FIFO. rpush followed by rpop gives LIFO instead.
        redis.opsForList().leftPushAll(key, strings);
    }

    /**
     * 列表:数据从右边加入
     * 
     * @param key     键
     * @param strings 数据
     */
    public void rpush(final String key, final String... strings) {
        redis.opsForList().rightPushAll(key, strings);
    }

    /**
     * Queue 队列:取出队列，数据从左边加入，右边取出，先入先出(FIFO)。
     * 
     * @param key 键
     */
    public String rpop(String key) {
        return redis.opsForList().rightPop(key);
    }

    public String scriptLoad(String lua) {
        // Returns the script's SHA1 for later EVALSHA. The bytes use the platform default charset.
        try (var connection = redis.getConnectionFactory().getConnection()) {
            return connection.scriptingCommands().scriptLoad(lua.getBytes());
        }
    }

    /**
     * 设置key及数值
     * 
     * @param key   键
     * @param value 数值
     */
    public void set(String key, String value) {
        redis.opsForValue().set(key, value);
    }

    public boolean setnx(String key, String value) {
        // True only for the call that created the key.
        return redis.opsForValue().setIfAbsent(key, value);
    }

    /**
     * 在key不存在时设置key及对应的值，以秒为单位
     * 
     * @param key     键
     * @param seconds 超时时间(秒)
     * @param value   数值
     */
    public boolean setex(final String key, final long seconds, final String value) {
        // An existing key keeps its value and TTL; true only for the call that created the key.
        return redis.opsForValue().setIfAbsent(key, value, seconds, TimeUnit.SECONDS);
    }

    public StringRedisTemplate client() {
        return this.redis;
    }

    /**
     * 判断key是否存在
     * 
     * @param key 键
     */
    public boolean exists(String key) {
        return redis.hasKey(key);
    }

    /**
     * 有序集合，存储元素、score类型为Double，支持score的范围获取元素
     * 
     * @param key       查询的键
     * @param increment 序号的增加值
     * @param member    数值
     * @return 自增后的序号
     */
    public double zincrby(final String key, final double increment, final String member) {
        // A missing member is created with the increment as its score.
        return redis.opsForZSet().incrementScore(key, member, increment);
    }

    /**
     * 从有序集合中删除指定的成员
     * 
     * @param key     查询的键
     * @param members 要删除的成员
     */
    public void zrem(final String key, final Object... members) {
        redis.opsForZSet().remove(key, members);
    }

    /**
     * 返回指定范围的元素(包含score值,start-end都为正整数，内部已经转换为Double类型)
     * 
     * @param key   查询的键
     * @param start 起始
     * @param end   结束
     */
    public Set<ZSetOperations.TypedTuple<String>> zrangeWithScores(final String key, final long start,
            final long end) {
        // start and end are scores, not ranks, and both ends are inclusive. (0, 10) returns the
        // members scored 0 through 10 in ascending order.
        return redis.opsForZSet().rangeByScoreWithScores(key, start, end);
    }

    /**
     * list : List 表查询
     * 
     * @param key 查询的键
     */
    public List<String> list(String key) {
        // The range 0 to -1 means the whole list. A missing key gives an empty list.
        return redis.opsForList().range(key, 0, -1);
    }

}
