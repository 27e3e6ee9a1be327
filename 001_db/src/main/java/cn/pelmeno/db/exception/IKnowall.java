/*
 * Contract for exceptions that expose extra diagnostic values as an array.
 */
package cn.pelmeno.db.exception;

public interface IKnowall {
    public Object[] getData();

}
