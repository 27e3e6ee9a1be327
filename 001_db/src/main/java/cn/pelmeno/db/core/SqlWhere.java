/*
 * Collects conditions as SQL fragments with ? placeholders and keeps their values in the same
 * order. build() then appends "where" and the fragments joined by "and" to the query, with the
 * values as its parameters. Field names go into the SQL as given; only the values are bound.
 */
package cn.pelmeno.db.core;

import cn.pelmeno.db.mysql.MysqlQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Conditions joined by "and"; build() adds them to the query as a where clause with parameters.
 */
public class SqlWhere {
    private final MysqlQuery query;
    private final List<String> items = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();

    public enum LinkOptionEnum {
        All
    }

    public SqlWhere(MysqlQuery query) {
        this.query = query;
    }

    private SqlWhere add(String field, String operator, Object value) {
        // e.g. eq("code_", "A") then gte("qty_", 5) builds "where code_=? and qty_>=?" with the
        // parameters A and 5.
        items.add(field + operator + "?");
        params.add(value);
        return this;
    }

    public SqlWhere eq(String field, Object value) {
        return add(field, "=", value);
    }

    public SqlWhere neq(String field, Object value) {
        return add(field, "<>", value);
    }

    public SqlWhere gte(String field, Object value) {
        return add(field, ">=", value);
    }

    public SqlWhere lte(String field, Object value) {
        return add(field, "<=", value);
    }

    /**
     * All: the field contains the value.
     */
    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        return add(field, " like ", "%" + value + "%");
    }

    public SqlWhere in(String field, Collection<?> values) {
        if (values.isEmpty()) {
            // An empty collection matches no row and binds nothing.
            items.add("1=0");
            return this;
        }
        // Three values give "field in (?,?,?)".
        items.add(field + " in (" + String.join(",", values.stream().map(value -> "?").toList()) + ")");
        params.addAll(values);
        return this;
    }

    public void build() {
        // With no conditions nothing is added; each call appends the clause and its values again.
        if (!items.isEmpty())
            query.addParams("where " + String.join(" and ", items), params);
    }
}
