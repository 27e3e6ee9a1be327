/*
 * Checked exception reporting that a queue job ran too long, with a localized message and a
 * configurable threshold.
 */
package cn.pelmeno.db.exception;

import cn.pelmeno.db.core.ConfigReader;
import cn.pelmeno.db.core.Lang;

public class QueueTimeoutException extends Exception implements IKnowall {

    /**
     * Read once at class load with a default of 6000; a non-integer setting makes parseInt throw
     * during class initialization.
     */
    public static final int Timeout = Integer
            .parseInt(ConfigReader.instance().getProperty("performance.monitor.timeout.queue", "6000"));
    private static final long serialVersionUID = 7972363313147746859L;
    protected Object[] args;

    @Override
    public Object[] getData() {
        return args;
    }

    public QueueTimeoutException(Class<?> clazz, String dataIn, long endTime) {
        super(String.format(Lang.get(QueueTimeoutException.class, 1, "%s 队列执行耗时 %s 毫秒"), clazz.getSimpleName(), endTime));
        // Holds the simple class name, the input and the elapsed time, all as text.
        this.args = new String[] { clazz.getSimpleName(), dataIn, String.valueOf(endTime) };
    }
}
