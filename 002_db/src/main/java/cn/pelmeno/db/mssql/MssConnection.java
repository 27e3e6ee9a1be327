/*
 * Spring component implementing IConnection; prototype scope gives each lookup or injection a new
 * instance, and getClient returns null.
 */
package cn.pelmeno.db.mssql;

import cn.pelmeno.core.IConfig;
import cn.pelmeno.core.IConnection;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class MssConnection implements IConnection {

    public String getClientId() {
        // Same constant for every instance.
        return "mssqlSession";
    }

    public void setConfig(IConfig config) {

    }

    @Override
    public Object getClient() {
        return null;
    }

}
