/*
 * DataQuery subclass built on the given handle; open and getOperator return null, and save does
 * nothing.
 */
package cn.pelmeno.db.mssql;

import cn.pelmeno.core.DataQuery;
import cn.pelmeno.core.IDataOperator;
import cn.pelmeno.core.IHandle;

public class MssQuery extends DataQuery {
	private static final long serialVersionUID = 889285738942368226L;
	
	public MssQuery(IHandle handle) {
		// The handle is passed to DataQuery unchanged.
		super(handle);
	}

	public DataQuery open() {
		return null;
	}

	public void save() {
		
	}

	@Override
	public IDataOperator getOperator() {
		return null;
	}

}
