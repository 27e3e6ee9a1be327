/*
 * A result: whether it succeeded, a numeric state and a message.
 */
package cn.pelmeno.db.core;

public interface StateMessage {

    boolean isOk();

    int getState();

    String message();
}
