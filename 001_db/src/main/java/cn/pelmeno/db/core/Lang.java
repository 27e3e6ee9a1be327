package cn.pelmeno.db.core;

/**
 * This project has no language dictionary, so the text to show is the given text.
 */
public class Lang {

    /**
     * The text comes back unchanged whatever clazz and id are.
     */
    public static String get(Class<?> clazz, int id, String text) {
        return text;
    }

    public static String as(String text) {
        return text;
    }
}
