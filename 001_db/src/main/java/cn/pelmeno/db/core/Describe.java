package cn.pelmeno.db.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The name of a field to show.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Describe {
    /**
     * Read by reflection at run time.
     */
    String name();
}
