/*
 * Callback that turns a data cell into display text.
 */
package cn.pelmeno.db.editor;

import cn.pelmeno.db.core.DataCell;

public interface OnGetText {
    public String getText(DataCell dataCell);

}
