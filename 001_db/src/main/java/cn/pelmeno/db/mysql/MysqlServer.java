package cn.pelmeno.db.mysql;

import cn.pelmeno.db.core.ConfigReader;
import cn.pelmeno.db.core.IHandle;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Gives JDBC connections to the database of the settings mysql.{name}.url, .username and .password;
 * prototype scope gives each session its own.
 */
@Component
@Scope("prototype")
public class MysqlServer {
    @Autowired
    private ConfigReader config;
    /**
     * Selects the setting keys, e.g. name "main" reads mysql.main.url.
     */
    private String name;

    /**
     * The server that a session keeps under "sqlSession".
     */
    public static MysqlServer of(IHandle handle) {
        // Null when the session holds no "sqlSession"; any other type there throws
        // ClassCastException.
        return (MysqlServer) handle.getSession().getProperty("sqlSession");
    }

    public void setMysqlConfig(String name) {
        this.name = name;
    }

    public Connection getConnection() throws SQLException {
        String prefix = "mysql." + name + ".";
        // A new connection on every call, closed by the caller; unset settings go to the driver as
        // null.
        return DriverManager.getConnection(config.getProperty(prefix + "url", null),
                config.getProperty(prefix + "username", null), config.getProperty(prefix + "password", null));
    }
}
