/*
 * Unchecked error for a value the database rejected as too long. The constructor scans the driver
 * message for the offending column, and getData lists command, table and column.
 */
package cn.pelmeno.db.exception;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLDataTooLongException extends RuntimeException implements IKnowall {
    private static final long serialVersionUID = 8599994919776463687L;

    private final String table;
    private final String command;
    /**
     * Stays null when the message does not match the pattern.
     */
    private String column;

    public SQLDataTooLongException(String message, String table, String command) {
        super(message);
        this.table = table;
        this.command = command;
        this.analyze();
    }

    @Override
    public String[] getData() {
        List<String> list = new ArrayList<>();
        list.add("command: " + this.getCommand());
        list.add("table: " + this.getTable());
        list.add("column: " + this.getColumn());
        return list.toArray(new String[0]);
    }

    /**
     * Takes the first quoted name after the phrase, using a lazy group. For example, "Data too
     * long for column 'name' at row 1" gives column name.
     */
    protected void analyze() {
        String regex = "Data too long for column '(.*?)'";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(this.getMessage());
        if (m.find()) {
            this.column = m.group(1);
        }
    }

    public String getTable() {
        return table;
    }

    public String getCommand() {
        return command;
    }

    public String getColumn() {
        return column;
    }

}
