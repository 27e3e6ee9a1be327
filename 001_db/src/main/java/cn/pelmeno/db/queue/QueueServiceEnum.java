/*
 * Names the two queue back ends a caller can select: Sqlmq and RabbitMQ.
 */
package cn.pelmeno.db.queue;

public enum QueueServiceEnum {
    Sqlmq, RabbitMQ
}
