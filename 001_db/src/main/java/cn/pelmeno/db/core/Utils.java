/*
 * Empty-string checks and random picks: whole numbers in a range, and strings of letters and
 * digits.
 */
package cn.pelmeno.db.core;

import java.util.concurrent.ThreadLocalRandom;

public class Utils {
    private static final String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static String getStrRandom(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(random(0, chars.length() - 1)));
        return sb.toString();
    }

    /**
     * Both bounds are inclusive.
     */
    public static int random(int min, int max) {
        // nextInt excludes its upper bound, hence max + 1, e.g. random(1, 6) gives 1 to 6.
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
