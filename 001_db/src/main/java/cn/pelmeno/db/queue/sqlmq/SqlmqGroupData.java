/*
 * Holds one message group's progress record: how many messages the group expects, how many are
 * done, its start and stop times, and who created it. A group is either built fresh by a
 * constructor, which gives it a random UUID id, a serial number taken from a new Datetime and a
 * total of one, or filled from a stored row by loadFrom. Getters and setters expose every field
 * with no checks.
 */
package cn.pelmeno.db.queue.sqlmq;

import cn.pelmeno.db.core.DataRow;
import cn.pelmeno.db.core.Datetime;
import cn.pelmeno.db.core.Describe;
import cn.pelmeno.db.core.IHandle;

import jakarta.persistence.Column;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Only copies values; nothing here keeps doneNum at or below totalNum or orders startTime before
 * stopTime.
 */
public class SqlmqGroupData implements Serializable {
    private static final long serialVersionUID = 1862808562837248391L;

    // 消息组ID
    @Describe(name = "消息组ID")
    @Column(name = "group_code_")
    private String groupId;
    // 项目编码
    @Describe(name = "项目代码")
    private String project;
    // 序列号（如时间等无法重复的字段）
    @Describe(name = "序列号")
    @Column(name = "sub_item_")
    private String serialNumber;
    // 应有消息数量
    @Describe(name = "消息总数量")
    @Column(name = "total_")
    private int totalNum;
    // 已接收消息数量
    @Describe(name = "已完成数量")
    @Column(name = "done_num_")
    private int doneNum;
    /**
     * Left null by both constructors, so only loadFrom or setStartTime fills it.
     */
    @Describe(name = "启动时间")
    @Column(name = "start_time_")
    private Datetime startTime;
    /**
     * Like startTime, this stays null until loadFrom or setStopTime gives it a value.
     */
    @Describe(name = "停止时间")
    @Column(name = "stop_time_")
    private Datetime stopTime;
    // 创建账套
    @Describe(name = "创建帐套")
    @Column(name = "create_corp_")
    private String createCorp;
    // 创建人员
    @Describe(name = "创建人员")
    @Column(name = "create_user_")
    private String createUser;
    // 创建时间
    @Describe(name = "创建时间")
    @Column(name = "create_time_")
    private Datetime createTime;

    public void loadFrom(DataRow record) {
        this.setGroupId(record.getString("group_code_"));
        this.setProject(record.getString("project_"));
        this.setSerialNumber(record.getString("sub_item_"));
        this.setStartTime(record.getDatetime("start_time_"));
        this.setStopTime(record.getDatetime("stop_time_"));
        this.setTotalNum(record.getInt("total_"));
        this.setDoneNum(record.getInt("done_num_"));
        this.setCreateCorp(record.getString("create_corp_"));
        this.setCreateUser(record.getString("create_user_"));
        this.setCreateTime(record.getDatetime("create_time_"));
    }

    /**
     * Leaves every field null or zero, for use before loadFrom or the setters.
     */
    public SqlmqGroupData() {
    }

    /**
     * totalNum becomes 1 and doneNum stays 0, so a new group expects one message until setTotalNum
     * changes it. The creator fields stay null, and a null project is accepted here.
     */
    public SqlmqGroupData(String project) {
        this.project = project;
        this.groupId = UUID.randomUUID().toString();
        this.serialNumber = new Datetime().toString();
        this.totalNum = 1;
    }

    /**
     * Takes the same defaults as the project-only constructor. It rejects a null project with
     * NullPointerException and records the handle's corp number and user code as the creator; a
     * null handle throws at getCorpNo.
     */
    public SqlmqGroupData(IHandle handle, String project) {
        Objects.requireNonNull(project);
        this.groupId = UUID.randomUUID().toString();
        this.project = project;
        this.createCorp = handle.getCorpNo();
        this.createUser = handle.getUserCode();
        this.serialNumber = new Datetime().toString();
        this.totalNum = 1;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCreateCorp() {
        return createCorp;
    }

    public void setCreateCorp(String createCorp) {
        this.createCorp = createCorp;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public int getDoneNum() {
        return doneNum;
    }

    public void setDoneNum(int doneNum) {
        this.doneNum = doneNum;
    }

    public Datetime getStartTime() {
        return startTime;
    }

    public void setStartTime(Datetime startTime) {
        this.startTime = startTime;
    }

    public Datetime getStopTime() {
        return stopTime;
    }

    public void setStopTime(Datetime stopTime) {
        this.stopTime = stopTime;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public Datetime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Datetime createTime) {
        this.createTime = createTime;
    }

}
