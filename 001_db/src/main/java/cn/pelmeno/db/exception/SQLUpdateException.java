/*
 * Unchecked wrapper for a failed update that keeps the cause and returns the extra strings given
 * at construction from getData.
 */
package cn.pelmeno.db.exception;

public class SQLUpdateException extends RuntimeException implements IKnowall {
    private static final long serialVersionUID = 6705221409460488816L;

    private final String[] data;

    public SQLUpdateException(Throwable cause, String... args) {
        super(cause);
        this.data = args;
    }

    @Override
    public String[] getData() {
        return data;
    }

}
