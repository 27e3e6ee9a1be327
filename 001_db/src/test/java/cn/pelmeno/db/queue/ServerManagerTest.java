/*
 * Feeds ServerManager with node announcements published on the Redis channel ServerNode, then
 * checks which hosts it lists and picks. The tests run in a fixed order. The first waits for this
 * server's own announcement, the second removes nodes with shutdown messages and ends with this
 * server's node, and the third uses summer.cloud.host to route getHost to the remote service.
 */
package cn.pelmeno.db.queue;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.pelmeno.db.TestApplication;
import cn.pelmeno.db.core.ConfigReader;
import cn.pelmeno.db.redis.RedisClient;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@SpringBootTest
@TestMethodOrder(OrderAnnotation.class)
@ExtendWith(OutputCaptureExtension.class)
class ServerManagerTest {
    @Autowired
    private ServerManager manager;
    @Autowired
    private RedisClient redis;
    @Autowired
    private ConfigReader config;

    /**
     * The expire field is an absolute time in milliseconds, now plus expireIn, so expireIn 3000
     * makes a node lapse about three seconds later.
     */
    private void announce(String host, String group, String version, int energy, boolean publish, long expireIn) {
        redis.publish("ServerNode", String.format(
                "{\"host\":\"%s\",\"group\":\"%s\",\"version\":\"%s\",\"energy\":%d,\"publish\":%s,\"expire\":%d}",
                host, group, version, energy, publish, System.currentTimeMillis() + expireIn));
    }

    private Set<String> hosts() {
        return manager.getHosts().stream().map(ServerNode::getHost).collect(Collectors.toSet());
    }

    @Test
    @Order(1)
    void hostsFromAnnouncements(CapturedOutput output) {
        String industry = config.getProperty("app.industry", null);
        // Seeing this server's own node first shows the subscription is live before the test
        // publishes its own nodes.
        await().atMost(Duration.ofSeconds(15)).until(() -> manager.getHosts().stream()
                .anyMatch(node -> industry.equals(node.getGroup()) && node.getVersion().equals("1.0.0")));

        // In g1: old is on an older version and quiet is not published. Light and heavy share
        // version 2.0, with energy 1 and 9. Short has the highest version but lapses after three
        // seconds.
        announce("old:1", "g1", "1.0", 50, true, 60000);
        announce("quiet:1", "g1", "2.0", 5, false, 60000);
        announce("light:1", "g1", "2.0", 1, true, 60000);
        announce("heavy:1", "g1", "2.0", 9, true, 60000);
        announce("other:1", "g2", "3.0", 5, true, 60000);
        announce("short:1", "g1", "9.0", 5, true, 3000);
        // Text that is not a node is logged as an error and adds no host.
        redis.publish("ServerNode", "not a node");
        await().atMost(Duration.ofSeconds(5)).until(() -> hosts().containsAll(Set.of("old:1", "quiet:1", "light:1",
                "heavy:1", "other:1", "short:1")));
        await().atMost(Duration.ofSeconds(5)).until(() -> output.getAll().contains("error message: not a node"));

        // While short:1 lives, its higher version wins over the 2.0 nodes; once it expires it
        // drops out of the list.
        assertEquals("short:1", manager.getHost("g1", true));
        await().atMost(Duration.ofSeconds(5)).until(() -> !hosts().contains("short:1"));
        assertEquals("other:1", manager.getHost("g2", false));
        assertNull(manager.getHost("g3", false));

        Map<String, Integer> picks = new HashMap<>();
        // Over 200 picks with publishing required, only light and heavy are chosen, and heavy more
        // often, so the pick follows energy. Old:1 never wins because of its lower version.
        for (int i = 0; i < 200; i++)
            picks.merge(manager.getHost("g1", true), 1, Integer::sum);
        assertEquals(Set.of("light:1", "heavy:1"), picks.keySet());
        assertTrue(picks.get("heavy:1") > picks.get("light:1"));
        Set<String> all = new HashSet<>();
        // Without the publish requirement, quiet:1 joins too, while the older old:1 stays out.
        for (int i = 0; i < 200; i++)
            all.add(manager.getHost("g1", false));
        assertEquals(Set.of("quiet:1", "light:1", "heavy:1"), all);
    }

    @Test
    @Order(2)
    void shutdown() {
        announce("gone:1", "g4", "1.0", 5, true, 60000);
        await().atMost(Duration.ofSeconds(5)).until(() -> hosts().contains("gone:1"));
        // A shutdown message naming a host removes that node.
        redis.publish("ServerNode", "shutdown gone:1");
        await().atMost(Duration.ofSeconds(5)).until(() -> !hosts().contains("gone:1"));

        String industry = config.getProperty("app.industry", null);
        String localhost = manager.getHosts().stream().filter(node -> industry.equals(node.getGroup()))
                .map(ServerNode::getHost).findFirst().orElseThrow();
        int exits = TestApplication.exits.get();
        // Naming this server's own host also raises TestApplication.exits by one and removes its
        // node.
        redis.publish("ServerNode", "shutdown " + localhost);
        await().atMost(Duration.ofSeconds(5)).until(() -> TestApplication.exits.get() == exits + 1);
        assertFalse(hosts().contains(localhost));
    }

    @Test
    @Order(3)
    void hostFromCloudService() {
        announce("local:1", "cloud", "1.0", 5, true, 60000);
        await().atMost(Duration.ofSeconds(5)).until(() -> hosts().contains("local:1"));
        // With no summer.cloud.host set, the locally announced node answers.
        assertEquals("local:1", manager.getHost("cloud", false));
        System.setProperty("summer.cloud.host", config.getProperty("summer.mq.host", null));
        try {
            // Once the property points at the service, getHost takes the service's answer for
            // cloud over local:1. An unknown group still gives null.
            assertEquals("cloud-host:8080", manager.getHost("cloud", false));
            assertNull(manager.getHost("nobody", false));
        } finally {
            System.clearProperty("summer.cloud.host");
        }
    }
}
