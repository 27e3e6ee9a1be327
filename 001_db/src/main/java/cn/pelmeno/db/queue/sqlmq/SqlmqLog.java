package cn.pelmeno.db.queue.sqlmq;

import cn.pelmeno.db.core.Datetime;
import cn.pelmeno.db.core.Handle;
import cn.pelmeno.db.mysql.MysqlQuery;

import org.springframework.stereotype.Component;

@Component
public class SqlmqLog extends Handle {
    private final String s_sqlmq_log = "s_sqlmq_log";

    public void addLog(String msgId, String text) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", s_sqlmq_log);
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("UUID_", msgId);
        query.setValue("log_", text);
        query.setValue("create_time_", new Datetime());
        query.post();
    }
}
