/*
 * Builds one SQL text line by line with String.format and runs it as a single Statement.execute on
 * a connection from the session's MysqlServer.
 */
package cn.pelmeno.db.dao;

import cn.pelmeno.db.core.IHandle;
import cn.pelmeno.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Lines of one SQL statement, run by exec().
 */
public class BatchScript {
    private final IHandle handle;
    private final StringBuilder lines = new StringBuilder();

    public BatchScript(IHandle handle) {
        this.handle = handle;
    }

    public BatchScript add(String format, Object... args) {
        // The text is a format string, so a literal % must be written as %%.
        lines.append(String.format(format, args)).append("\n");
        return this;
    }

    public void exec() {
        try (Connection conn = MysqlServer.of(handle).getConnection(); Statement st = conn.createStatement()) {
            // Lines stay after a run, so a second exec() runs them all again; an error carries the
            // whole text.
            st.execute(lines.toString());
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + lines, e);
        }
    }
}
