/*
 * Thrown by MessageGroup.init when the same project already has a message group in progress.
 */
package cn.pelmeno.db.queue;

import cn.pelmeno.db.core.DataException;

public class QueueInitException extends DataException {
    private static final long serialVersionUID = -1915408422597924655L;

    public QueueInitException(String message) {
        super(message);
    }

}
