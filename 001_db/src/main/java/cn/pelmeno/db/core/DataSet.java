package cn.pelmeno.db.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows in memory with a cursor. After loading, the current row is the first; while (fetch())
 * visits every row from the first, and first() starts that walk again.
 */
public class DataSet {
    private final DataRow head = new DataRow();
    private final List<DataRow> records = new ArrayList<>();
    /**
     * recNo is 1-based and 0 means no current row; fetchNo is the 0-based index of the last
     * fetched row, -1 before the first.
     */
    private int recNo = 0;
    private int fetchNo = -1;
    /**
     * When false, post() ends editing without calling save().
     */
    private boolean storage = true;
    // copy of the current row as edit() found it; null while appending
    private DataRow origin;
    private boolean posting;

    public DataRow head() {
        return head;
    }

    public int size() {
        return records.size();
    }

    protected void load(List<DataRow> rows) {
        records.clear();
        records.addAll(rows);
        recNo = rows.isEmpty() ? 0 : 1;
        fetchNo = -1;
    }

    /**
     * Moves to the next row; at the end it returns false and the next call starts at the first.
     */
    public boolean fetch() {
        // With 3 rows fetchNo goes 0, 1, 2; the fourth call returns false and resets to -1.
        if (fetchNo + 1 >= records.size()) {
            fetchNo = -1;
            return false;
        }
        fetchNo++;
        recNo = fetchNo + 1;
        return true;
    }

    public void first() {
        recNo = records.isEmpty() ? 0 : 1;
        fetchNo = -1;
    }

    public boolean eof() {
        return recNo == 0 || recNo > records.size();
    }

    public DataRow current() {
        // Null at eof, so the getters and setValue below throw NullPointerException there.
        return eof() ? null : records.get(recNo - 1);
    }

    public String getString(String field) {
        return current().getString(field);
    }

    public int getInt(String field) {
        return current().getInt(field);
    }

    public boolean getBoolean(String field) {
        return current().getBoolean(field);
    }

    public Datetime getDatetime(String field) {
        return current().getDatetime(field);
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return current().getEnum(field, clazz);
    }

    public boolean hasValue(String field) {
        return current().hasValue(field);
    }

    public DataSet setValue(String field, Object value) {
        current().setValue(field, value);
        return this;
    }

    public DataSet append() {
        records.add(new DataRow());
        recNo = records.size();
        // fetchNo points at the new row, so a following fetch() returns false instead of walking
        // the rows again.
        fetchNo = recNo - 1;
        origin = null;
        posting = true;
        return this;
    }

    public DataSet edit() {
        // Snapshot taken before any change so save() can find the changed fields.
        origin = new DataRow().copyValues(current());
        posting = true;
        return this;
    }

    public DataSet post() {
        // post() without append() or edit() writes nothing.
        if (posting && storage)
            save(current(), origin);
        // Cleared even when storage is off, so a repeated post() writes nothing.
        posting = false;
        return this;
    }

    /**
     * Writes an appended row (origin null) or an edited one; a DataSet keeps its rows in memory only.
     */
    protected void save(DataRow row, DataRow origin) {
    }

    /**
     * Later changes stay in memory.
     */
    public DataSet disableStorage() {
        storage = false;
        return this;
    }
}
