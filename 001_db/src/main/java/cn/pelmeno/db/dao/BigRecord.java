/*
 * Marks a serializable entity whose merge step throws by default and whose per-field diff returns
 * null unless an implementer overrides them.
 */
package cn.pelmeno.db.dao;

import cn.pelmeno.db.core.EntityImpl;

import java.io.Serializable;

public interface BigRecord extends Serializable, EntityImpl {

    default void mergeValue(BigRecord curr, BigRecord history) {
        throw new RuntimeException("not support mergeValue");
    }

    default Object getDiffValue(String field, BigRecord another) {
        return null;
    }
}
