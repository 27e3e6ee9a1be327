/*
 * Callback contract that a queue consumer implements to process one message given as a DataRow.
 */
package cn.pelmeno.db.queue;

import cn.pelmeno.db.core.DataRow;

public interface OnMessageDataRow {

    boolean execute(DataRow message);

}
