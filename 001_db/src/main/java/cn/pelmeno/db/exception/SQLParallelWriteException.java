/*
 * Unchecked error for a conflicting concurrent write. It captures the corporation number, the user
 * code and the input at construction, while a chained setter can attach the SQL text afterwards.
 * getData lists all four with labels.
 */
package cn.pelmeno.db.exception;

import cn.pelmeno.db.core.IHandle;

import java.util.ArrayList;
import java.util.List;

public class SQLParallelWriteException extends RuntimeException implements IKnowall {
    private static final long serialVersionUID = -6803833800174379457L;

    private String corpNo;
    private String userCode;
    private String dataIn;
    private String sqlText;

    /**
     * Both constructors read from the handle at once, so a null handle fails with a
     * NullPointerException.
     */
    public SQLParallelWriteException(IHandle handle, String message, String dataIn) {
        super(message);
        this.corpNo = handle.getCorpNo();
        this.userCode = handle.getUserCode();
        this.dataIn = dataIn;
    }

    public SQLParallelWriteException(Throwable e, IHandle handle, String dataIn) {
        super(e);
        this.corpNo = handle.getCorpNo();
        this.userCode = handle.getUserCode();
        this.dataIn = dataIn;
    }

    @Override
    public String[] getData() {
        List<String> list = new ArrayList<>();
        list.add("corpNo: " + this.getCorpNo());
        list.add("userCode: " + this.getUserCode());
        list.add("dataIn: " + this.getDataIn());
        list.add("sqlText: " + this.getSqlText());
        return list.toArray(new String[0]);
    }

    public String getCorpNo() {
        return corpNo;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getDataIn() {
        return dataIn;
    }

    public String getSqlText() {
        return sqlText;
    }

    /**
     * Returns this for chaining; until this is called, getData shows sqlText as null.
     */
    public SQLParallelWriteException setSqlText(String sqlText) {
        this.sqlText = sqlText;
        return this;
    }
}
