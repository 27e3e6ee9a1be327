/*
 * The corporation, user and session that the current work runs for.
 */
package cn.pelmeno.db.core;

public interface IHandle {

    String getCorpNo();

    String getUserCode();

    TaskSession getSession();
}
