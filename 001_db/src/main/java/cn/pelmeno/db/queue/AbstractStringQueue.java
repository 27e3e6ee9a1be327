/*
 * Text-only queue layer, where append passes the string unchanged to the inherited sendMessage.
 */
package cn.pelmeno.db.queue;

public abstract class AbstractStringQueue extends AbstractQueue {

    /**
     * 发送文本消息
     *
     * @param data 发送的数据
     */
    public void append(String data) {
        super.sendMessage(data);
    }
}
