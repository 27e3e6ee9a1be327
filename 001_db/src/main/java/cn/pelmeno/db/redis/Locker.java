package cn.pelmeno.db.redis;

/**
 * A lock on one key in Redis, held until close() or until it expires after the time asked for.
 */
public class Locker implements AutoCloseable {
    private final String key;
    private String message;
    private boolean locked;

    public Locker(String group, String key) {
        this.key = "Locker." + group + "." + key;
    }

    /**
     * Waits up to timeout milliseconds; flag is stored as the holder, for message() of others.
     */
    public boolean requestLock(String flag, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        try (Redis redis = new Redis()) {
            while (!redis.setnx(key, flag, Math.max(1, timeout / 1000))) {
                if (System.currentTimeMillis() >= end) {
                    message = String.format("%s is held by %s", key, redis.get(key));
                    return false;
                }
                Thread.sleep(20);
            }
            locked = true;
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            message = e.getMessage();
            return false;
        }
    }

    public String message() {
        return message;
    }

    @Override
    public void close() {
        if (locked) {
            try (Redis redis = new Redis()) {
                redis.del(key);
            }
        }
    }
}
