/*
 * A Spring bean that reads the industry and the app version through the injected ConfigReader; the
 * version is empty when no key is set.
 */
package cn.pelmeno.db.core;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServerConfig {
    @Autowired
    private ConfigReader config;

    public String getIndustry() {
        return config.getIndustry();
    }

    public String getAppVersion() {
        return config.getProperty(ConfigReader.Server_Version, "");
    }
}
