/*
 * A Spring-held task session whose properties live in its own map. It starts with empty corp, user
 * and user name, and its sqlSession is a MysqlServer set to the sqlmq config. The sid key is
 * handled here: "{}" stores null, null or empty text closes the session, and logon succeeds only
 * while sid is non-null.
 */
package cn.pelmeno.db.queue.sqlmq;

import cn.pelmeno.db.core.TaskSession;
import cn.pelmeno.db.mysql.MysqlServer;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlmqSession implements TaskSession {
    private final Map<String, Object> params = new HashMap<>();
    @Autowired
    private MysqlServer mysqlServer;

    @PostConstruct
    public void init() {
        params.put("corp_no", "");
        params.put("user_code", "");
        params.put("user_name", "");
        mysqlServer.setMysqlConfig("sqlmq");
        // Runs after setMysqlConfig, so the stored server already points at sqlmq. The key is not
        // sid, so the interface's default setProperty handles it.
        setProperty("sqlSession", mysqlServer);
    }

    @PreDestroy
    @Override
    public void close() {
        TaskSession.super.close();
    }

    @Override
    public final void setProperty(String key, Object value) {
        if ("sid".equals(key)) {
            if ("{}".equals(value))
                params.put(key, null);
            else if (value == null || "".equals(value))
                this.close();
            else
                params.put(key, value);
            return;
        }
        TaskSession.super.setProperty(key, value);
    }

    @Override
    public Map<String, Object> getProperties() {
        return params;
    }

    @Override
    public boolean logon() {
        return getProperty("sid") != null;
    }

}
