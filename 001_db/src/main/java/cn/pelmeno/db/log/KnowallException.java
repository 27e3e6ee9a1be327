/*
 * Unchecked exception that collects up to ten text items describing a failure. Items are added one
 * at a time or as key-value pairs, and json serializes them.
 */
package cn.pelmeno.db.log;

import cn.pelmeno.db.core.Lang;
import cn.pelmeno.db.tool.JsonTool;

import java.util.ArrayList;

public class KnowallException extends RuntimeException {
    private static final long serialVersionUID = -6758028712431145650L;

    private final ArrayList<String> items = new ArrayList<>();

    public KnowallException() {
    }

    public KnowallException(Throwable cause) {
        super(cause);
    }

    public KnowallException(String message, Throwable cause) {
        super(message, cause);
    }

    public KnowallException(String message) {
        super(message);
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public KnowallException add(Object... value) {
        for (Object item : value) {
            // Values past the tenth are dropped without error, and each null is stored as the text
            // null.
            if (items.size() < 10)
                items.add(item != null ? item.toString() : "null");
        }
        return this;
    }

    /**
     * Expects alternating keys and values, and an odd count throws. Each pair becomes one item
     * such as "id: 5", so with the ten-item cap at most ten pairs are kept.
     */
    public KnowallException addMapOf(Object... args) {
        if (args.length > 0) {
            if (args.length % 2 != 0)
                throw new RuntimeException(Lang.as("传入的参数数量必须为偶数！"));
            for (int i = 0, j = 1; j < args.length; i += 2, j += 2) {
                Object key = args[i];
                Object value = args[j];
                String str = String.join(": ", key != null ? key.toString() : "null",
                        value != null ? value.toString() : "null");
                add(str);
            }
        }
        return this;
    }

    public String json() {
        return JsonTool.toJson(items);
    }

}
