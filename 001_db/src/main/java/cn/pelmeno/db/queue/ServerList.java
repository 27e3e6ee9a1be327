package cn.pelmeno.db.queue;

import cn.pelmeno.db.core.ConfigReader;
import cn.pelmeno.db.core.ServerConfig;
import cn.pelmeno.db.core.ServerPortConfig;
import cn.pelmeno.db.core.Utils;
import cn.pelmeno.db.other.ApplicationEnvironment;
import cn.pelmeno.db.tool.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ServerList {
    private static final Logger log = LoggerFactory.getLogger(ServerList.class);
    /**
     * A node whose energy is at or below this value is removed instead of stored.
     */
    public static final int Unregister = 0;

    // Map<host, ServerNode>
    private Map<String, ServerNode> hosts = new ConcurrentHashMap<>();
    /**
     * Kept until init finds an IP, a port and a non-empty version.
     */
    private String localhost = "127.0.0.1:80";
    private String group;
    private String version;

    @Autowired
    private ServerConfig serverConfig;
    @Autowired
    private ServerPortConfig serverPortConfig;

    /**
     * The port falls back to the configured server port only when an Environment is supplied. The
     * version from config is overridden by the environment property named by the first
     * Server_Version key, and localhost is rebuilt only when IP, port and version are all present.
     */
    public void init(Environment environment, ConfigReader config) {
        String ip = ApplicationEnvironment.hostIP();
        String port = ApplicationEnvironment.hostPort();
        if (port == null && environment != null) {
            port = serverPortConfig.getPort() + "";
        }

        this.group = serverConfig.getIndustry();
        this.version = config.getProperty(ConfigReader.Server_Version, null);
        if (environment != null) {
            String value = environment.getProperty(ConfigReader.Server_Version.get(0));
            if (value != null)
                this.version = value;
        }
        if (ip != null && port != null && this.version != null && !"".equals(version)) {
            this.localhost = String.format("%s:%s", ip, port);
        }
    }

    /**
     * 注册接口
     */
    public void register(String host, Consumer<String> onExist) {
        if (host == null || "".equals(host)) {
            return;
        }
        log.debug("register: {}", host);

        ServerNode node = new ServerNode(host);
        if (node.isPresent()) {
            if (node.getEnergy() > Unregister) {
                hosts.put(node.getHost(), node);
            } else {
                hosts.remove(node.getHost());
                // 本机被注销时通知调用方退出
                if (node.getHost().equals(this.localhost) && onExist != null) {
                    onExist.accept(this.localhost);
                }
            }
        } else {
            log.error("error message: " + host);
        }


        if (log.isDebugEnabled()) {
            for (ServerNode items : getHosts())
                log.debug(items.getHost());
        }
    }

    /**
     * 提供轮询的服务
     */
    public String getHost(String serverGroup, boolean onlyPublish) {
        this.clearExpire();
        Collection<ServerNode> nodes = this.hosts.values();
        if (nodes.size() == 0) {
            return null;
        }

        // 只保留指定工作组
        nodes = nodes.stream()
                .filter(node -> (node.isPublish() || !onlyPublish) && serverGroup.equals(node.getGroup()))
                .toList();
        if (nodes.size() == 0) {
            return null;
        }

        // 选出最佳的 version
        var version = nodes.stream().map(ServerNode::getVersion)
                .max((k1, k2) -> k1.compareTo(k2));
        nodes = nodes.stream().filter(node -> version.get().equals(node.getVersion())).toList();

        // 仅一个节点时直接返回
        if (nodes.size() == 1) {
            for (ServerNode node : nodes) {
                return node.getHost();
            }
        }

        // 按 energy 权重随机选取
        ArrayList<String> list = new ArrayList<>();
        for (ServerNode node : nodes) {
            for (int i = 0; i < node.getEnergy(); i++) {
                list.add(node.getHost());
            }
        }
        return list.get(Utils.random(0, list.size() - 1));
    }

    /**
     * 获得主机表
     */
    public Map<String, ServerNode> hosts() {
        this.clearExpire();
        return hosts;
    }

    /**
     * 获取所有主机
     */
    public Collection<ServerNode> getHosts() {
        this.clearExpire();
        return hosts.values();
    }

    // 移除已过期的主机
    public void clearExpire() {
        long now = System.currentTimeMillis();
        var markHosts = this.hosts.values().stream()
                .filter(node -> node.getExpire() < now)
                .map(ServerNode::getHost)
                .toList();
        for (var key : markHosts) {
            LogUtils.info(String.format("host: %s 已过期被移除", key));
            hosts.remove(key);
        }
    }

    /**
     * 本机地址
     */
    public String localhost() {
        return localhost;
    }

    /**
     * 版本
     */
    public String version() {
        return this.version;
    }

    public String group() {
        return this.group;
    }

}
