/*
 * A checked exception that carries only a message, with no cause.
 */
package cn.pelmeno.db.core;

public class DataException extends Exception {
    private static final long serialVersionUID = 3458624946741375812L;

    public DataException(String message) {
        super(message);
    }
}
