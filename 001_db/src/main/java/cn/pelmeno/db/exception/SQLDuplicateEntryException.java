/*
 * Unchecked error for a unique-key clash. The constructor parses the driver message for the
 * duplicated value and the key name, and getData reports command, table, key and entry.
 */
package cn.pelmeno.db.exception;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLDuplicateEntryException extends RuntimeException implements IKnowall {
    private static final long serialVersionUID = -3142872981988482984L;

    private final String table;
    private final String command;
    /**
     * Each stays null when its phrase is absent from the message.
     */
    private String key;
    private String entry;

    public SQLDuplicateEntryException(String message, String table, String command) {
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
        // The key is labelled index in this output.
        list.add("index: " + this.getKey());
        list.add("entry: " + this.getEntry());
        return list.toArray(new String[0]);
    }

    /**
     * Runs two independent searches, so one part can be found without the other. For example,
     * "Duplicate entry 'A1' for key 'PRIMARY'" yields entry A1 and key PRIMARY.
     */
    protected void analyze() {
        String regex = "Duplicate entry '(.*?)'";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(this.getMessage());
        if (m.find()) {
            this.entry = m.group(1);
        }
        regex = "for key '(.*?)'";
        p = Pattern.compile(regex);
        m = p.matcher(this.getMessage());
        if (m.find()) {
            this.key = m.group(1);
        }
    }

    public String getTable() {
        return table;
    }

    public String getCommand() {
        return command;
    }

    public String getKey() {
        return key;
    }

    public String getEntry() {
        return entry;
    }

}
