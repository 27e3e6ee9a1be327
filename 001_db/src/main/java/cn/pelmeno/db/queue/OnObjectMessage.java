package cn.pelmeno.db.queue;

/**
 * Typed message callback; T is whatever object the queue delivers to execute.
 */
public interface OnObjectMessage<T> {
    /**
     * 接收监听
     * @param msg oper-message
     * @return 是否操作成功, 成功则 true，否定 false
     */
    boolean execute(T msg);
}
