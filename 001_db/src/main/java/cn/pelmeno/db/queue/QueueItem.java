package cn.pelmeno.db.queue;

/**
 * 申明了对象的构造器必须要有两个参数
 *
 * @param queue
 * @param data
 */
public record QueueItem(AbstractQueue queue, String data) {
}
