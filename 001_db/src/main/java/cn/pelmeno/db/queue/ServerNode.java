package cn.pelmeno.db.queue;

import cn.pelmeno.db.core.Utils;
import cn.pelmeno.db.tool.JsonTool;

import java.util.Map;

/**
 * One server announcement, the JSON that ServerRegister publishes on the channel ServerNode.
 */
public class ServerNode {
    private String host;
    private String group;
    private String version;
    private int energy;
    private boolean publish;
    private long expire;
    private boolean present;

    public ServerNode(String text) {
        try {
            Map<?, ?> node = JsonTool.fromJson(text, Map.class);
            this.host = (String) node.get("host");
            this.group = (String) node.get("group");
            this.version = (String) node.get("version");
            this.energy = ((Number) node.get("energy")).intValue();
            this.publish = (Boolean) node.get("publish");
            this.expire = ((Number) node.get("expire")).longValue();
            this.present = Utils.isNotEmpty(host);
        } catch (RuntimeException e) {
            this.present = false;
        }
    }

    public boolean isPresent() {
        return present;
    }

    public String getHost() {
        return host;
    }

    public String getGroup() {
        return group;
    }

    public String getVersion() {
        return version;
    }

    public int getEnergy() {
        return energy;
    }

    public boolean isPublish() {
        return publish;
    }

    /**
     * Epoch milliseconds after which the node is dropped.
     */
    public long getExpire() {
        return expire;
    }
}
