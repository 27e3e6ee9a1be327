package cn.pelmeno.db.tool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {
    private static final Logger log = LoggerFactory.getLogger(LogUtils.class);

    public static void info(String text) {
        log.info(text);
    }

    /**
     * The caller's place, as "SqlmqContainer:512:".
     */
    public static String line() {
        return StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst()).map(frame -> {
            String name = frame.getClassName();
            return String.format("%s:%d:", name.substring(name.lastIndexOf('.') + 1), frame.getLineNumber());
        }).orElse("");
    }
}
