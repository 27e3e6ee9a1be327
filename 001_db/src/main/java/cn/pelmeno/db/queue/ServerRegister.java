package cn.pelmeno.db.queue;

import cn.pelmeno.db.core.ConfigReader;
import cn.pelmeno.db.redis.RedisClient;
import cn.pelmeno.db.tool.JsonTool;

import jakarta.annotation.PostConstruct;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Announces this server on the Redis channel ServerNode every 5 seconds; an announcement is valid
 * for 15 seconds.
 */
@Component
public class ServerRegister {
    private static final int Energy = 10;
    private static final long Expire = 15000;

    @Autowired
    private ServerList serverList;
    @Autowired
    private Environment environment;
    @Autowired
    private ConfigReader configReader;
    @Autowired
    private RedisClient redis;

    private volatile boolean running = true;

    @PostConstruct
    public void init() {
        serverList.init(environment, configReader);
    }

    @Scheduled(initialDelay = 1000, fixedDelay = 5000)
    public void register() {
        if (running)
            announce("ServerNode", Energy);
    }

    /**
     * Announces this host with energy 0, so the lists drop it, and stops announcing.
     */
    public void shutdown(String channel) {
        running = false;
        announce(channel, ServerList.Unregister);
    }

    private void announce(String channel, int energy) {
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("host", serverList.localhost());
        node.put("group", serverList.group());
        node.put("version", serverList.version());
        node.put("energy", energy);
        node.put("publish", true);
        node.put("expire", System.currentTimeMillis() + Expire);
        redis.publish(channel, JsonTool.toJson(node));
    }
}
