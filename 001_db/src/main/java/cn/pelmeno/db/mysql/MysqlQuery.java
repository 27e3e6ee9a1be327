/*
 * Runs a select built from text pieces and bound parameters, loads the result into its rows, and
 * on post() writes a row back to the table named after "from" in that select. The cursor, edit and
 * append logic come from DataSet. save() turns them into an insert of the appended row or an
 * update keyed by UID_, and reads the new key back after an insert. Each open and each save takes
 * its own connection from the session's MysqlServer and closes it.
 */
package cn.pelmeno.db.mysql;

import cn.pelmeno.db.core.DataRow;
import cn.pelmeno.db.core.DataSet;
import cn.pelmeno.db.core.Datetime;
import cn.pelmeno.db.core.IHandle;
import cn.pelmeno.db.core.SqlWhere;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A select on one table; post() writes an appended row as an insert and an edited one as an update
 * of its changed fields by the key UID_.
 */
public class MysqlQuery extends DataSet {
    /**
     * The first word after "from", e.g. "select * from orders where ..." gives orders.
     */
    private static final Pattern tablePattern = Pattern.compile("from\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
    private final IHandle handle;
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    /**
     * -1 means no limit.
     */
    private int maximum = -1;

    public MysqlQuery(IHandle handle) {
        this.handle = handle;
    }

    public MysqlQuery add(String text) {
        // The trailing space lets pieces join, and lets open() append "limit" directly.
        sql.append(text).append(" ");
        return this;
    }

    public MysqlQuery add(String format, Object... args) {
        return add(String.format(format, args));
    }

    public SqlWhere addWhere() {
        return new SqlWhere(this);
    }

    /**
     * SqlWhere.build() calls this, so its placeholders and values are added in step.
     */
    public void addParams(String text, List<Object> values) {
        add(text);
        params.addAll(values);
    }

    /**
     * At most this many rows; 0 reads none, for a query that only appends.
     */
    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public MysqlQuery open() {
        // e.g. "select * from t " with a maximum of 10 runs "select * from t limit 10".
        String text = maximum > -1 ? sql + "limit " + maximum : sql.toString();
        List<DataRow> rows = new ArrayList<>();
        try (Connection conn = MysqlServer.of(handle).getConnection(); PreparedStatement ps = prepare(conn, text, params, false);
                ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                DataRow row = new DataRow();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    row.setValue(meta.getColumnLabel(i), read(rs.getObject(i)));
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + text, e);
        }
        // The cursor ends on the first row.
        load(rows);
        return this;
    }

    public MysqlQuery openReadonly() {
        return open();
    }

    @Override
    protected void save(DataRow row, DataRow origin) {
        List<String> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> item : row.getItems().entrySet()) {
            // An appended row writes all its fields; an edited one writes only those whose value
            // differs from the copy that edit() made.
            if (origin == null || !Objects.equals(item.getValue(), origin.getValue(item.getKey()))) {
                fields.add(item.getKey());
                values.add(item.getValue());
            }
        }
        // If nothing changed, no statement runs.
        if (fields.isEmpty())
            return;
        String text;
        if (origin == null) {
            text = String.format("insert into %s (%s) values (%s)", table(), String.join(",", fields),
                    String.join(",", fields.stream().map(field -> "?").toList()));
        } else {
            // e.g. origin {UID_:5, qty:1} and row {UID_:5, qty:2} give "update t set qty=? where
            // UID_=?" with the values 2 and 5.
            text = String.format("update %s set %s where UID_=?", table(),
                    String.join(",", fields.stream().map(field -> field + "=?").toList()));
            // The key is taken from the origin, so a changed UID_ still finds the old row.
            values.add(origin.getValue("UID_"));
        }
        try (Connection conn = MysqlServer.of(handle).getConnection(); PreparedStatement ps = prepare(conn, text, values, origin == null)) {
            ps.executeUpdate();
            if (origin == null) {
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // The new key goes into the current row's UID_ so a later edit can find that
                    // row.
                    if (keys.next())
                        row.setValue("UID_", keys.getLong(1));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + text, e);
        }
    }

    private String table() {
        Matcher matcher = tablePattern.matcher(sql);
        if (!matcher.find())
            throw new RuntimeException("no table in: " + sql);
        return matcher.group(1);
    }

    private static PreparedStatement prepare(Connection conn, String text, List<Object> values, boolean keys) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(text, keys ? Statement.RETURN_GENERATED_KEYS : Statement.NO_GENERATED_KEYS);
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            // Mirrors the DataRow getters: enums go as ordinals, booleans as 1 or 0, and Datetime
            // as its text.
            if (value instanceof Enum<?> item)
                value = item.ordinal();
            else if (value instanceof Boolean bool)
                value = bool ? 1 : 0;
            else if (value instanceof Datetime datetime)
                value = datetime.toString();
            ps.setObject(i + 1, value);
        }
        return ps;
    }

    private static Object read(Object value) {
        // Drivers may give a Timestamp or a LocalDateTime; both become Datetime so getDatetime
        // returns them as stored.
        if (value instanceof Timestamp timestamp)
            return new Datetime(timestamp.toLocalDateTime());
        if (value instanceof LocalDateTime datetime)
            return new Datetime(datetime);
        return value;
    }
}
