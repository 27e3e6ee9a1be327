/*
 * One record as a map from field name to value, kept in insertion order so a query's columns stay
 * in column order. The typed getters turn whatever is stored into the type asked for. They mirror
 * how MysqlQuery writes enums as ordinals and booleans as 1 or 0, so a value reads back the same
 * way it was written.
 */
package cn.pelmeno.db.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class DataRow {
    private final Map<String, Object> items = new LinkedHashMap<>();

    public Map<String, Object> getItems() {
        // The live map: changes made through it change the row.
        return items;
    }

    public Object getValue(String field) {
        return items.get(field);
    }

    public DataRow setValue(String field, Object value) {
        items.put(field, value);
        return this;
    }

    public boolean hasValue(String field) {
        Object value = items.get(field);
        // Null and the empty string both count as no value.
        return value != null && !"".equals(value);
    }

    /**
     * "" for a field with no value.
     */
    public String getString(String field) {
        Object value = items.get(field);
        return value != null ? value.toString() : "";
    }

    public int getInt(String field) {
        Object value = items.get(field);
        // A Double of 2.9 gives 2.
        if (value instanceof Number number)
            return number.intValue();
        if (value instanceof Enum<?> item)
            return item.ordinal();
        if (value instanceof Boolean bool)
            return bool ? 1 : 0;
        // Other values go through their text: empty text gives 0, and text that is not an integer
        // throws NumberFormatException.
        return Utils.isEmpty(getString(field)) ? 0 : Integer.parseInt(getString(field));
    }

    public boolean getBoolean(String field) {
        Object value = items.get(field);
        if (value instanceof Boolean bool)
            return bool;
        if (value instanceof Number number)
            return number.intValue() != 0;
        return "true".equalsIgnoreCase(getString(field)) || "1".equals(getString(field));
    }

    public Datetime getDatetime(String field) {
        Object value = items.get(field);
        if (value == null || value instanceof Datetime)
            return (Datetime) value;
        return new Datetime(value.toString());
    }

    /**
     * The value is stored as the constant's ordinal.
     */
    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        Object value = items.get(field);
        if (clazz.isInstance(value))
            return clazz.cast(value);
        // The ordinal comes from getInt, so a missing value gives the first constant and an
        // ordinal past the last throws ArrayIndexOutOfBoundsException.
        return clazz.getEnumConstants()[getInt(field)];
    }

    public DataRow copyValues(DataRow source) {
        // Values from the source overwrite fields of the same name; other fields stay.
        items.putAll(source.items);
        return this;
    }
}
