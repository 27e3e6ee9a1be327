/*
 * Connects the server registry to Redis. On startup it initialises ServerList and subscribes to
 * the ServerNode channel. Each channel message is either a shutdown command or a node descriptor
 * passed to register. When this machine's own entry is unregistered, the first ExitSystem bean
 * found in the application context is run. getHost delegates to SummerCloud when it is enabled and
 * to the local ServerList otherwise.
 */
package cn.pelmeno.db.queue;

import cn.pelmeno.db.core.ConfigReader;
import cn.pelmeno.db.core.SpringBean;
import cn.pelmeno.db.redis.RedisClient;
import cn.pelmeno.db.tool.SummerCloud;

import jakarta.servlet.ServletContextListener;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.stereotype.Component;

@Component
public class ServerManager implements ApplicationContextAware, ApplicationRunner, ServletContextListener,
        MessageListener {
    private static final Logger log = LoggerFactory.getLogger(ServerManager.class);
    /**
     * Static so the exit callback in register can reach the context set by setApplicationContext.
     */
    private static ApplicationContext context;
    @Autowired
    private ServerList serverList;
    @Autowired
    Environment environment;
    @Autowired
    private RedisClient redis;
    @Autowired
    private ConfigReader configReader;
    @Autowired
    private ServerRegister serverRegister;
    @Autowired
    private SummerCloud summerCloud;

    @Override
    public void run(ApplicationArguments args) throws Exception {
        // The list is initialised before subscribing so localhost is already resolved when the
        // first message is compared.
        serverList.init(environment, configReader);
        redis.subscribe(this, "ServerNode");
    }

    @Override
    public void onMessage(Message message, byte[] pattern) {
        var msg = message.toString();
        if (msg == null)
            return;
        // The text after "shutdown " is a host: for this machine serverRegister.shutdown is
        // called, for any other host the entry is dropped from the registry.
        if (msg.startsWith("shutdown ")) {
            String[] msgs = msg.split(" ");
            if (serverList.localhost().equals(msgs[1])) {
                serverRegister.shutdown("ServerNode");
            } else {
                serverList.hosts().remove(msgs[1]);
            }
            return;
        }

        // Any other text is handed on as a node descriptor.
        register(message.toString());
    }

    /**
     * 注册接口
     */
    public void register(String host) {
        // The callback only fires when this machine's node is removed; without an ExitSystem bean
        // nothing happens, and exceptions are printed rather than thrown so the Redis listener
        // keeps running.
        serverList.register(host, (localhost) -> {
            if (context != null) {
                try {
                    String[] beans = context.getBeanNamesForType(ExitSystem.class);
                    if (beans.length > 0) {
                        ExitSystem obj = context.getBean(beans[0], ExitSystem.class);
                        if (obj != null) {
                            obj.run();
                            log.info("stop {}", localhost);
                        }
                    }
                } catch (Exception e) {
                    System.err.println(this.getClass().getName() + ":" + e.getMessage());
                    SpringBean.printStackTrace(this.getClass());
                }
            }
        });
    }

    /**
     * 获取所有主机
     */
    public Collection<ServerNode> getHosts() {
        return serverList.hosts().values();
    }

    /**
     * 提供轮询的服务
     */
    public String getHost(String serverGroup, boolean onlyPublish) {
        if (summerCloud.enabled()) {
            return summerCloud.getHost(serverGroup, onlyPublish);
        } else {
            return serverList.getHost(serverGroup, onlyPublish);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /**
     * Hook an application supplies as a bean so it can stop itself when the registry unregisters
     * this machine.
     */
    public interface ExitSystem {
        void run();
    }
}
