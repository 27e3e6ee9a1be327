package cn.pelmeno.db.queue.rabbitmq;

@FunctionalInterface
public interface QueueSupplier<T> {
    T get();
}
