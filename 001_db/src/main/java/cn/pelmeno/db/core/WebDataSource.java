/*
 * Declares a source that reports column field metadata for a given handle.
 */
package cn.pelmeno.db.core;

import java.util.List;

public interface WebDataSource {
    public List<FieldMeta> getColumns(IHandle handle);

}
