/*
 * Callback that converts entered text back into a stored value.
 */
package cn.pelmeno.db.editor;

public interface OnSetText {
    public Object setText(String text);

}
