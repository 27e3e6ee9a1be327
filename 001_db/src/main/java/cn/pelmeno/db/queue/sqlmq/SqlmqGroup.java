package cn.pelmeno.db.queue.sqlmq;

import cn.pelmeno.db.core.DataRow;
import cn.pelmeno.db.core.DataSet;
import cn.pelmeno.db.core.Datetime;
import cn.pelmeno.db.core.Handle;
import cn.pelmeno.db.mysql.MysqlQuery;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The rows of s_sqlmq_group: how many messages a group has (total_) and how many are done.
 */
@Component
public class SqlmqGroup extends Handle {
    private final Logger log = LoggerFactory.getLogger(SqlmqGroup.class);
    private final String s_sqlmq_group = "s_sqlmq_group";

    private MysqlQuery openLatest(String field, String value) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", s_sqlmq_group);
        query.addWhere().eq(field, value).build();
        query.add("order by UID_ desc");
        query.setMaximum(1);
        return query.open();
    }

    public Optional<DataRow> getLatestGroupById(String groupId) {
        MysqlQuery query = openLatest("group_code_", groupId);
        return Optional.ofNullable(query.current());
    }

    public Optional<SqlmqGroupData> getLatestGroup(String project) {
        MysqlQuery query = openLatest("project_", project);
        if (query.eof())
            return Optional.empty();
        SqlmqGroupData data = new SqlmqGroupData();
        data.loadFrom(query.current());
        return Optional.of(data);
    }

    public void createGroup(SqlmqGroupData groupData) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", s_sqlmq_group);
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("group_code_", groupData.getGroupId());
        query.setValue("project_", groupData.getProject());
        query.setValue("sub_item_", groupData.getSerialNumber());
        query.setValue("total_", groupData.getTotalNum());
        query.setValue("done_num_", 0);
        query.setValue("create_corp_", groupData.getCreateCorp());
        query.setValue("create_user_", groupData.getCreateUser());
        query.setValue("create_time_", new Datetime());
        query.post();
    }

    /**
     * Sets the start time when the first message of the group is sent.
     */
    public void startGroup(String groupId) {
        MysqlQuery query = openLatest("group_code_", groupId);
        if (!query.eof() && !query.hasValue("start_time_")) {
            query.edit();
            query.setValue("start_time_", new Datetime());
            query.post();
        }
    }

    public void addDoneNum(String groupId) {
        add(groupId, "done_num_");
    }

    /**
     * A message was inserted into the running group.
     */
    public void incGroup(String groupId) {
        add(groupId, "total_");
    }

    private void add(String groupId, String field) {
        MysqlQuery query = openLatest("group_code_", groupId);
        if (!query.eof()) {
            query.edit();
            query.setValue(field, query.getInt(field) + 1);
            query.post();
        }
    }

    /**
     * finished: its last level is done; else it stopped at a message that failed.
     */
    public void stopGroup(String groupId, boolean finished) {
        MysqlQuery query = openLatest("group_code_", groupId);
        if (!query.eof()) {
            query.edit();
            query.setValue("stop_time_", new Datetime());
            query.post();
        }
        log.debug("{} {}", groupId, finished ? "finished" : "stopped");
    }

    /**
     * The groups of the project given in project_, or all, latest first.
     */
    public DataSet getQueueGroup(DataRow headIn) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", s_sqlmq_group);
        var where = query.addWhere();
        if (headIn.hasValue("project_"))
            where.eq("project_", headIn.getString("project_"));
        where.build();
        query.add("order by UID_ desc");
        return query.openReadonly();
    }
}
