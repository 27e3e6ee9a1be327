/*
 * DataQuery subclass built on the given handle; open and getOperator return null, and save does
 * nothing.
 */
package cn.pelmeno.db.oracle;

import cn.pelmeno.core.DataQuery;
import cn.pelmeno.core.IDataOperator;
import cn.pelmeno.core.IHandle;

public class OracleQuery extends DataQuery {
	private static final long serialVersionUID = 6889989831314644074L;

	public OracleQuery(IHandle handle) {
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
