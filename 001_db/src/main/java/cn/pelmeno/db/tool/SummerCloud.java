package cn.pelmeno.db.tool;

import cn.pelmeno.db.core.ConfigReader;
import cn.pelmeno.db.core.Utils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Asks the cloud service named by summer.cloud.host for a server of a group.
 */
@Component
public class SummerCloud {
    @Autowired
    private ConfigReader config;

    public boolean enabled() {
        return Utils.isNotEmpty(config.getProperty("summer.cloud.host", ""));
    }

    public String getHost(String group, boolean onlyPublish) {
        String url = config.getProperty("summer.cloud.host", "") + "/getHost";
        String host = WebClient.post(url, Map.of("group", group, "onlyPublish", String.valueOf(onlyPublish)));
        return Utils.isEmpty(host) ? null : host;
    }
}
