/*
 * Checked exception for a service that ran past its time budget. The message names the service and
 * the elapsed milliseconds, and getData returns corporation, user, service, input and elapsed time
 * as strings.
 */
package cn.pelmeno.db.exception;

import cn.pelmeno.db.core.Lang;

public class ServiceTimeoutException extends Exception implements IKnowall {

    private static final long serialVersionUID = 4524226678058812873L;

    protected Object[] args;

    @Override
    public Object[] getData() {
        return args;
    }

    public ServiceTimeoutException(String corpNo, String userCode, String service, String dataIn, long endTime) {
        super(String.format(Lang.get(ServiceTimeoutException.class, 1, "%s 服务执行耗时 %s 毫秒"), service, endTime));
        this.args = new String[] { corpNo, userCode, service, dataIn, String.valueOf(endTime) };
    }
}
