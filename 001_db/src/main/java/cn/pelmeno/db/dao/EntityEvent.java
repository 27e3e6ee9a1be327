/*
 * Offers empty hooks that implementers may override before and after a post.
 */
package cn.pelmeno.db.dao;

public interface EntityEvent {

    default void beforePost() {
    }

    default void afterPost() {
    }

}
