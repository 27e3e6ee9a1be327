package cn.pelmeno.db.redis;

import cn.pelmeno.db.core.Datetime;

public class SingleLocker {
    /**
     * 使用Redis对对象加锁
     *
     * @param keepName    加锁的对象名称
     * @param keepSeconds 加锁时长（秒）
     * @return 加锁是否成功，返回为true时，可继续你的业务
     */
    public static boolean lock(Object object, String keepName, long keepSeconds) {
        // Every lock lives under the "KeepLocker." prefix. lock and unlock must be given the same
        // keepName.
        String keepKey = "KeepLocker." + keepName;
        try (Redis redis = new Redis()) {
            // The value records the caller's class and the time. Only the call that creates the
            // key gets true, and the key is created with its expiry.
            return redis.setnx(keepKey, object.getClass().getName() + ":" + new Datetime(), keepSeconds);
        }
    }

    /**
     * 解锁
     * 
     * @param keepName 解锁的对象名称
     */
    public static void unlock(String keepName) {
        String keepKey = "KeepLocker." + keepName;
        try (Redis redis = new Redis()) {
            // Deletes the key whoever set it.
            redis.del(keepKey);
        }
    }
}
