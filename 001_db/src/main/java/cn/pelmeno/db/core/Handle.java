/*
 * An IHandle over a TaskSession that reads the corporation and the user from the session
 * properties "corp_no" and "user_code".
 */
package cn.pelmeno.db.core;

public class Handle implements IHandle {
    private TaskSession session;

    public Handle() {
    }

    public Handle(TaskSession session) {
        this.session = session;
    }

    public void setSession(TaskSession session) {
        this.session = session;
    }

    @Override
    public TaskSession getSession() {
        return session;
    }

    @Override
    public String getCorpNo() {
        // The session must be set first, and the property must be a String or null.
        return (String) session.getProperty("corp_no");
    }

    @Override
    public String getUserCode() {
        return (String) session.getProperty("user_code");
    }
}
