/*
 * Unchecked error that carries caller-supplied strings and returns them unchanged from getData. It
 * is built from either a message or a wrapped cause.
 */
package cn.pelmeno.db.exception;

public class DataEntityFieldException extends RuntimeException implements IKnowall {
    private static final long serialVersionUID = -4101916196417499721L;

    /**
     * Holds the varargs array exactly as passed; with no extra arguments it is an empty array.
     */
    private final String[] data;

    public DataEntityFieldException(String message, String... data) {
        super(message);
        this.data = data;
    }

    public DataEntityFieldException(Throwable e, String... data) {
        super(e);
        this.data = data;
    }

    @Override
    public String[] getData() {
        return data;
    }

}
