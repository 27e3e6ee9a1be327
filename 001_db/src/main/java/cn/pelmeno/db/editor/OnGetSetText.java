/*
 * Combines the text-reading and text-parsing callbacks into one interface.
 */
package cn.pelmeno.db.editor;

public interface OnGetSetText extends OnGetText, OnSetText {

}
