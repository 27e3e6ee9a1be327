/*
 * Where this process runs: the local host's name and IP, each null when the host cannot be
 * resolved, and the configured port as text.
 */
package cn.pelmeno.db.other;

import cn.pelmeno.db.core.ConfigReader;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ApplicationEnvironment {

    public static String hostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static String hostIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Null when server.port is not set.
     */
    public static String hostPort() {
        // Unlike ServerPortConfig there is no 8080 default, and a system property overrides the
        // file.
        return ConfigReader.instance().getProperty("server.port", null);
    }
}
