/*
 * Unchecked error for a distributed lock problem. It holds the lock key and description given at
 * construction, plus old and current values that chained setters add later. getData renders all
 * four as labelled strings.
 */
package cn.pelmeno.db.exception;

import java.util.ArrayList;
import java.util.List;

public class DistributedLockerException extends RuntimeException implements IKnowall {
    private static final long serialVersionUID = 2492579686011736856L;

    private final String key;
    private final String description;

    /**
     * Optional fields that stay null until their setters run, so getData then prints them as the
     * text null.
     */
    private String oldValue;
    private String currentValue;

    public DistributedLockerException(String key, String description) {
        super();
        this.key = key;
        this.description = description;
    }

    @Override
    public String[] getData() {
        List<String> list = new ArrayList<>();
        list.add("key: " + this.getKey());
        list.add("description: " + this.getDescription());
        list.add("oldValue: " + this.getOldValue());
        list.add("currentValue: " + this.getCurrentValue());
        return list.toArray(new String[0]);
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public String getOldValue() {
        return oldValue;
    }

    /**
     * Returns this so the values can be chained onto the constructor call before the exception is
     * thrown.
     */
    public DistributedLockerException setOldValue(String oldValue) {
        this.oldValue = oldValue;
        return this;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public DistributedLockerException setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
        return this;
    }

}
