/*
 * Spring component implementing IConnection; prototype scope gives each lookup or injection a new
 * instance, and getClient returns null.
 */
package cn.pelmeno.db.oracle;

import cn.pelmeno.core.IConfig;
import cn.pelmeno.core.IConnection;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class OracleConnection implements IConnection {

    public String getClientId() {
        // Same constant for every instance.
        return "oracleSession";
    }

    public void setConfig(IConfig config) {

    }

    @Override
    public Object getClient() {
        return null;
    }

}
