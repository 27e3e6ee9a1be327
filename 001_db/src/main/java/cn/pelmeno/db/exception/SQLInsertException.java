/*
 * Unchecked wrapper for a failed insert that keeps the cause and returns the extra strings given
 * at construction from getData.
 */
package cn.pelmeno.db.exception;

public class SQLInsertException extends RuntimeException implements IKnowall {
    private static final long serialVersionUID = 6705221409460488816L;

    private final String[] data;

    public SQLInsertException(Throwable cause, String... args) {
        super(cause);
        this.data = args;
    }

    @Override
    public String[] getData() {
        return data;
    }

}
