/*
 * Keeps the MySQL table s_sqlmq_info as the record of asynchronous messages sent through RabbitMQ,
 * and runs message groups whose rows are ordered by level. appendMessage and insertItem write
 * rows. consume runs one delivery on a virtual thread: it reloads the row through getMessageProps,
 * calls the queue, then records the outcome through checkNextMessage or appendErrorMessage. When
 * every row of a group's level is Finish, checkNextMessage wakes the next level under a
 * distributed lock, while stopGroup puts later levels back to sleep after a failure. The scheduled
 * run resends due Wait and Retry rows, but only while the job state is Play, and init must have
 * built sqlmqHandle before any query runs.
 */
package cn.pelmeno.db.queue.sqlmq;

import cn.pelmeno.db.core.ConfigReader;
import cn.pelmeno.db.core.DataRow;
import cn.pelmeno.db.core.DataSet;
import cn.pelmeno.db.core.Datetime;
import cn.pelmeno.db.core.Datetime.DateType;
import cn.pelmeno.db.core.Handle;
import cn.pelmeno.db.core.IHandle;
import cn.pelmeno.db.core.Lang;
import cn.pelmeno.db.core.ServerConfig;
import cn.pelmeno.db.core.SpringBean;
import cn.pelmeno.db.core.SqlWhere;
import cn.pelmeno.db.core.SqlWhere.LinkOptionEnum;
import cn.pelmeno.db.core.Utils;
import cn.pelmeno.db.exception.QueueTimeoutException;
import cn.pelmeno.db.log.KnowallException;
import cn.pelmeno.db.mysql.MysqlQuery;
import cn.pelmeno.db.queue.AbstractQueue;
import cn.pelmeno.db.queue.JobManager;
import cn.pelmeno.db.queue.JobRunnable;
import cn.pelmeno.db.queue.JobState;
import cn.pelmeno.db.queue.MessageData;
import cn.pelmeno.db.queue.MessageGroup;
import cn.pelmeno.db.queue.MessageManager;
import cn.pelmeno.db.queue.QueueItem;
import cn.pelmeno.db.queue.QueueServiceEnum;
import cn.pelmeno.db.queue.sqlmq.SqlmqQueue.StatusEnum;
import cn.pelmeno.db.redis.Locker;
import cn.pelmeno.db.tool.JsonTool;
import cn.pelmeno.db.tool.LogUtils;
import cn.pelmeno.db.tool.WebClient;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SqlmqContainer implements JobRunnable {
    private final Logger log = LoggerFactory.getLogger(SqlmqContainer.class);

    /**
     * Static, so every instance shares it; each submitted task gets its own virtual thread and
     * there is no pool size to exhaust.
     */
    private static final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * Table name used by every query in this class; renaming it here moves all reads and writes
     * together.
     */
    private final String s_sqlmq_info = "s_sqlmq_info";
    /**
     * Set for the length of one scheduled pass and reported to the job manager through isWorking.
     */
    private final AtomicBoolean working = new AtomicBoolean(false);
    @Autowired(required = false)
    private Set<AbstractQueue> jobs = new HashSet<>();
    /**
     * Starts as the state returned by JobManager.register and is replaced by notice; run does
     * nothing unless it is Play.
     */
    private JobState jobState;

    @Autowired
    private ServerConfig serverConfig;

    @Autowired
    private ConfigReader configReader;

    /**
     * 禁用sqlmq
     */
    private boolean disableSqlmq;

    @Autowired
    private SqlmqSession sqlmqSession;

    public SqlmqLog sqlmqLog;
    public SqlmqName sqlmqName;
    public SqlmqGroup sqlmqGroup;

    private String product;
    /**
     * Every MysqlQuery in this class is built on this handle; the IHandle passed to appendMessage
     * is used only for create_user_.
     */
    private IHandle sqlmqHandle;

    @Autowired
    public SqlmqContainer(SqlmqGroup sqlmqGroup, SqlmqName sqlmqName, SqlmqLog sqlmqLog) {
        this.sqlmqGroup = sqlmqGroup;
        this.sqlmqName = sqlmqName;
        this.sqlmqLog = sqlmqLog;
    }

    @PostConstruct
    public void init() {
        // A missing key counts as false, so sqlmq stays enabled unless the setting is explicitly
        // true.
        if (configReader.getBoolean("sqlmq.disable", false)) {
            disableSqlmq = true;
        }
        product = configReader.getAppProduct();
        // All three helpers and sqlmqHandle share one sqlmqSession, so their queries go through
        // the same session.
        sqlmqLog.setSession(sqlmqSession);
        sqlmqName.setSession(sqlmqSession);
        sqlmqGroup.setSession(sqlmqSession);
        sqlmqHandle = new Handle(sqlmqSession);
    }

    @Scheduled(initialDelay = 5000, fixedDelay = 3000)
    public void run() {
        if (disableSqlmq)
            return;
        if (jobState != JobState.Play)
            return;
        if (working.get())
            return;

        // The finally block clears the flag even when checkExpireMessage throws, so the next tick
        // can run.
        working.set(true);
        try {
            checkExpireMessage();
        } catch (Exception e) {
            log.error(e.getMessage(), new KnowallException(e));
        } finally {
            working.set(false);
        }
    }

    /**
     * Linear search by queue id that returns null when nothing matches; topicId must not be null,
     * because equals is called on it.
     */
    public AbstractQueue getQueue(String topicId) {
        for (AbstractQueue topic : jobs)
            if (topicId.equals(topic.getId()))
                return topic;
        return null;
    }

    /**
     * Returns every message row of the group, each with a readable queue_name_, plus the group's
     * latest record copied into the head; an unknown group gives an empty DataSet.
     */
    public DataSet findGroupInfo(String groupId) {
        Optional<DataRow> current = sqlmqGroup.getLatestGroupById(groupId);
        if (current.isEmpty()) {
            log.warn("未查询到 {} 消息组", groupId);
            return new DataSet();
        }
        MysqlQuery queryQueue = new MysqlQuery(sqlmqHandle);
        queryQueue.add("select * from %s", s_sqlmq_info);
        queryQueue.addWhere().eq("group_code_", groupId).build();
        // Opened read-only, so the queue_name_ values set in the loop only enrich the returned
        // rows.
        queryQueue.openReadonly().disableStorage();
        while (queryQueue.fetch()) {
            String queueClass = queryQueue.getString("queue_class_");
            // queue_name_ is resolved from the class name stored on the row, which is the name
            // appendMessage registered.
            queryQueue.setValue("queue_name_", sqlmqName.getQueueName(queueClass));
        }
        // The head carries the group record, so callers read group totals and message rows from
        // one DataSet.
        queryQueue.head().copyValues(current.get());
        return queryQueue;
    }

    @Resource
    @Override
    public void setJobManager(JobManager jobManager) {
        // The state that registration returns becomes the first value run checks.
        this.jobState = jobManager.register(this);
    }

    @Override
    public boolean notice(JobState state) {
        if (jobState != state) {
            jobState = state;
        }
        return true;
    }

    @Override
    public boolean isWorking() {
        return working.get();
    }

    /**
     * 追加一条消息队列
     */
    public void appendMessage(MessageManager manager, IHandle handle, MessageData item) {
        MysqlQuery query = new MysqlQuery(sqlmqHandle);
        query.add("select * from %s", s_sqlmq_info);
        // A maximum of zero rows means open loads no data and only gives append a record to fill.
        query.setMaximum(0);
        query.open();

        // 发布异步消息
        if (item.getSleep() == 0)
            sqlmqGroup.startGroup(item.getGroupId());

        query.append();
        query.setValue("UUID_", item.getMsgId());
        query.setValue("queue_", item.getQueue().getId());
        if (manager.getOptions().size() > 0) {
            query.setValue("options_", JsonTool.toJson(manager.getOptions()));
            query.setValue("order_", manager.getOption(MessageManager.Option_order, String.class));
        }
        query.setValue("master_", item.isMaster());
        query.setValue("message_", item.getData());
        query.setValue("consume_times_", 0);
        query.setValue("group_code_", item.getGroupId());
        query.setValue("max_level_", item.getMaxLevel());
        query.setValue("level_", item.getCurLevel());
        query.setValue("execution_sequence_", item.getCurSequence());
        query.setValue("sequence_num_", item.getMaxSequence());
        String logMessage;
        // Level 0 with sleep 0 becomes Working, which the poll never selects. Level 0 with sleep
        // 30 becomes Wait, and checkExpireMessage sends it once show_time_ has passed. Any level
        // above 0 becomes Sleep and waits for checkNextMessage to wake it.
        if (item.getCurLevel() == 0) {
            if (item.getSleep() == 0) {
                query.setValue("status_", StatusEnum.Working);
                logMessage = "SqlmqContainer:175: 异步消息，立即推送";
            } else {
                query.setValue("status_", StatusEnum.Wait);
                logMessage = "SqlmqContainer:178: 异步消息，稍后推送";
            }
        } else {
            query.setValue("status_", StatusEnum.Sleep);
            logMessage = "SqlmqContainer:182: 后级异步消息，稍后推送";
        }
        query.setValue("delayTime_", item.getSleep());
        query.setValue("show_time_", item.getShowTime());
        // Every row written here is tagged with the RabbitMQ service ordinal.
        query.setValue("service_", QueueServiceEnum.RabbitMQ.ordinal());
        query.setValue("product_", product);
        query.setValue("industry_", serverConfig.getIndustry());
        // This simple class name is later turned back into a bean name by lowering its first
        // letter, so OrderQueue is looked up as orderQueue; the bean must carry that name.
        query.setValue("queue_class_", item.getQueue().getClass().getSimpleName());
        // version_ starts at 0, and each edit in this class adds 1 to it.
        query.setValue("version_", 0);
        query.setValue("create_user_", handle.getUserCode());
        query.setValue("create_time_", new Datetime());
        query.setValue("update_time_", new Datetime());
        query.post();

        // 增加到队列信息中
        String queueClass = item.getQueue().getClass().getSimpleName();
        Description annotation = item.getQueue().getClass().getAnnotation(Description.class);
        // The Description text is used as the display name when present, otherwise the class name;
        // findGroupInfo reads these names.
        sqlmqName.registerQueueName(queueClass, annotation != null ? annotation.value() : queueClass);

        // 加入一条日志
        sqlmqLog.addLog(item.getMsgId(), logMessage);
    }

    /**
     * 如果前序消息全部执行完毕，则触发下一组消息执行
     */
    public void checkNextMessage(AbstractQueue consumer, MessageData props, boolean result) {
        // 更新消息结果
        if (!Utils.isEmpty(props.getMsgId())) {
            // Step one updates the message's own row; step two, below, handles group progress for
            // group messages.
            MysqlQuery msgQuery = new MysqlQuery(sqlmqHandle);
            msgQuery.add("select * from %s", s_sqlmq_info);
            msgQuery.addWhere().eq("UUID_", props.getMsgId()).build();
            msgQuery.open();
            // A message without a row returns here and skips the group bookkeeping as well.
            if (msgQuery.eof()) {
                log.error("not find msgId: {}", props.getMsgId());
                return;
            }
            if (!result) {
                // Abandoned failures become Fail and are never retried; for group messages,
                // stopGroup then halts the levels after this one.
                if (props.isAbandon()) {
                    log.debug("{} 消费失败: {}，主动放弃继续执行", consumer.getId(), props.getData());
                    msgQuery.edit();
                    msgQuery.setValue("consume_times_", msgQuery.getInt("consume_times_") + 1);
                    msgQuery.setValue("status_", StatusEnum.Fail);
                    if (Utils.isEmpty(props.getRemark()))
                        msgQuery.setValue("remark_", Lang.as("执行失败，请人工处理"));
                    else
                        msgQuery.setValue("remark_", props.getRemark());
                    msgQuery.setValue("update_time_", new Datetime());
                    msgQuery.setValue("version_", msgQuery.getInt("version_") + 1);
                    msgQuery.post();

                    if (props.isGroupType())
                        stopGroup(props.getGroupId(), props.getMsgId(), msgQuery.getInt("level_"));

                    sqlmqLog.addLog(props.getMsgId(), "SqlmqContainer:255: 执行失败，不再重试");
                } else {
                    log.debug("{} 消费失败: {}，期望继续执行", consumer.getId(), props.getData());
                    msgQuery.edit();
                    msgQuery.setValue("consume_times_", msgQuery.getInt("consume_times_") + 1);
                    msgQuery.setValue("status_", StatusEnum.Retry);
                    msgQuery.setValue("delayTime_", props.getSleep());
                    msgQuery.setValue("show_time_", new Datetime().inc(DateType.Second, props.getSleep()));
                    if (Utils.isEmpty(props.getRemark()))
                        msgQuery.setValue("remark_", Lang.as("执行失败,稍后重试"));
                    else
                        msgQuery.setValue("remark_", props.getRemark());
                    msgQuery.setValue("update_time_", new Datetime());
                    msgQuery.setValue("version_", msgQuery.getInt("version_") + 1);
                    msgQuery.post();

                    sqlmqLog.addLog(props.getMsgId(), "SqlmqContainer:255: 执行失败，稍后再试");
                }
                // Both failure branches return here, so a failed message never counts as done and
                // never advances its group.
                return;
            }

            // 更新消息
            log.debug("{} 消费完成: {}", consumer.getId(), props.getData());
            msgQuery.edit();
            msgQuery.setValue("consume_times_", msgQuery.getInt("consume_times_") + 1);
            msgQuery.setValue("status_", StatusEnum.Finish);
            if (Utils.isEmpty(props.getRemark()))
                msgQuery.setValue("remark_", Lang.as("执行成功"));
            else
                msgQuery.setValue("remark_", props.getRemark());
            msgQuery.setValue("update_time_", new Datetime());
            msgQuery.setValue("version_", msgQuery.getInt("version_") + 1);
            msgQuery.post();

            sqlmqLog.addLog(props.getMsgId(), "SqlmqContainer:261: 消费成功");
        }

        // 更新消息组数据
        if (!props.isGroupType())
            return;

        // Locked per group id, so two consumers that finish the same level at once cannot both
        // miss or both fire the wake-up of the next level.
        try (Locker locker = new Locker(this.getClass().getName(), props.getGroupId())) {
            if (!locker.requestLock("更新消息组数据", 15000))
                throw new RuntimeException("分布锁执行失败: " + locker.message());

            // Only successes count toward the done total; result is false here only for a message
            // without msgId, which skipped step one.
            if (result)
                sqlmqGroup.addDoneNum(props.getGroupId());

            // 查看当前梯队数据是否全部执行完毕
            MysqlQuery groupQuery = new MysqlQuery(sqlmqHandle);
            groupQuery.add("select * from %s", s_sqlmq_info);
            groupQuery.addWhere().eq("group_code_", props.getGroupId())  //
                    .eq("level_", props.getCurLevel())  //
                    .neq("status_", StatusEnum.Finish.ordinal()) //
                    .build();
            groupQuery.open();
            // If any row of this level is still not Finish, the last consumer of that level wakes
            // the next one instead.
            if (!groupQuery.eof())
                return;

            // 触发下一阶级的任务
            MysqlQuery nextQuery = new MysqlQuery(sqlmqHandle);
            nextQuery.add("select * from %s", s_sqlmq_info);
            nextQuery.addWhere().eq("group_code_", props.getGroupId())  //
                    .eq("level_", props.getCurLevel() + 1) //
                    .build();
            nextQuery.open();
            // No rows at the next level means the group is complete, so it is stopped with true;
            // the loop below then has nothing to fetch.
            if (nextQuery.eof()) {
                // 如果是最后一梯队完成，则整组停止
                sqlmqGroup.stopGroup(props.getGroupId(), true);
            }
            while (nextQuery.fetch()) {
                StatusEnum status = nextQuery.getEnum("status_", StatusEnum.class);
                // Only Wait and Sleep rows are woken. The try around each row logs a failure and
                // moves on, so one bad row does not block the others.
                if (status == StatusEnum.Wait || status == StatusEnum.Sleep) {
                    try {
                        sqlmqLog.addLog(nextQuery.getString("UUID_"), "sqlmqContainer:277: 被前级消息唤醒");
                        startNow(nextQuery);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Sets the row to Working before pushing, so the poll, which selects only Wait and Retry, will
     * not send it a second time.
     */
    private void startNow(MysqlQuery query) {
        String classCode = query.getString("queue_class_");
        // The bean name is the stored class name with its first letter lowered; an empty
        // queue_class_ makes substring throw.
        AbstractQueue bean = SpringBean.get(classCode.substring(0, 1).toLowerCase() + classCode.substring(1), AbstractQueue.class);
        query.edit();
        query.setValue("status_", StatusEnum.Working.ordinal());
        query.setValue("update_time_", new Datetime());
        query.setValue("version_", query.getInt("version_") + 1);
        query.post();
        MessageData item = new MessageData().loadFrom(query.current());
        bean.pushToRabbitMQ(item.toString());
    }

    /**
     * 检查卡在消息队列中没有执行的消息
     */
    public void checkExpireMessage() {
        if (disableSqlmq)
            return;

        // 消息状态为待执行及重试的，需要检测
        MysqlQuery query = new MysqlQuery(sqlmqHandle);
        query.add("select * from %s", s_sqlmq_info);
        query.add("where product_='%s' and industry_='%s' and show_time_<='%s' and queue_ like '%%%s%%' and (status_=%d or status_=%d)", product,
            serverConfig.getIndustry(), new Datetime(), serverConfig.getAppVersion(), StatusEnum.Wait.ordinal(), StatusEnum.Retry.ordinal());
        query.setMaximum(100);
        query.open();
        while (query.fetch()) {
            // 检查是否前序消息已经执行完毕
            String groupId = query.getString("group_code_");
            // A group row whose previous level is not all Finish goes back to Sleep, so polling
            // stops and only checkNextMessage can start it later.
            if (!Utils.isEmpty(groupId)) {
                StatusEnum pms = getPriorMessageStatus(groupId, query.getInt("level_"));
                if (pms != StatusEnum.Finish) {
                    query.edit();
                    query.setValue("status_", StatusEnum.Sleep);
                    query.setValue("update_time_", new Datetime());
                    query.setValue("version_", query.getInt("version_") + 1);
                    query.post();
                    continue;
                }
            }

            // 获取队列对象
            AbstractQueue bean = null;
            try {
                String classCode = query.getString("queue_class_");
                bean = SpringBean.get(classCode.substring(0, 1).toLowerCase() + classCode.substring(1), AbstractQueue.class);
            } catch (NoSuchBeanDefinitionException e) {
                log.error(e.getMessage(), e);
                query.edit();
                query.setValue("status_", StatusEnum.Fail.ordinal());
                query.setValue("remark_", e.getMessage());
                query.setValue("update_time_", new Datetime());
                query.setValue("version_", query.getInt("version_") + 1);
                query.post();
            }
            if (bean == null) {
                stopGroup(groupId, query.getString("UUID_"), query.getInt("level_"));
                return;
            }

            // 触发消息组任务开始
            try {
                // 提前一定要设置为已发布，以免重复下发消息
                StatusEnum status = query.getEnum("status_", StatusEnum.class);
                query.edit();
                query.setValue("status_", StatusEnum.Working.ordinal());
                query.setValue("update_time_", new Datetime());
                query.setValue("version_", query.getInt("version_") + 1);
                query.post();

                // Starting the group here mirrors appendMessage, which starts the group only for
                // messages with no delay.
                if (!Utils.isEmpty(query.getString("group_code_")))
                    sqlmqGroup.startGroup(query.getString("group_code_"));

                if (status == StatusEnum.Wait)
                    sqlmqLog.addLog(query.getString("UUID_"), "到达约定时间开始执行");
                else
                    sqlmqLog.addLog(query.getString("UUID_"), "到达约定时间开始重试执行");
                MessageData item = new MessageData().loadFrom(query.current());

                bean.pushToRabbitMQ(item.toString());
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 用于检测当前group前级状态
     */
    public StatusEnum getPriorMessageStatus(String groupId, int level) {
        MysqlQuery query = new MysqlQuery(sqlmqHandle);
        query.add("select * from %s", s_sqlmq_info);
        // Rows that are Fail, Retry or Working all count as not finished, so any of them blocks
        // the next level.
        query.addWhere().eq("group_code_", groupId).eq("level_", level - 1) //
                .neq("status_", StatusEnum.Finish.ordinal()) //
                .build();
        query.open();
        // Finish when no row of the previous level is unfinished, so level 0 always passes.
        // Otherwise this is the status of the first row that is not finished.
        if (query.eof())
            return StatusEnum.Finish;
        return query.getEnum("status_", StatusEnum.class);
    }

    /**
     * 根据状态、队列编号、 起止时间 等搜索消息
     */
    public DataSet searchMessages(DataRow headIn) {
        MysqlQuery query = new MysqlQuery(sqlmqHandle);
        query.add("select * from %s", s_sqlmq_info);
        SqlWhere where = query.addWhere();
        if (Utils.isNotEmpty(headIn.getString("status_")))
            where.eq("status_", headIn.getInt("status_"));
        if (Utils.isNotEmpty(headIn.getString("queue_")))
            where.eq("queue_", headIn.getString("queue_"));
        if (headIn.hasValue("AppDateFrom_"))
            where.gte("create_time_", headIn.getDatetime("AppDateFrom_"));
        if (headIn.hasValue("AppDateTo_"))
            where.lte("create_time_", headIn.getDatetime("AppDateTo_").inc(DateType.Day, 1));
        if (Utils.isNotEmpty(headIn.getString("service_")))
            where.eq("service_", headIn.getInt("service_"));
        where.build();
        return query.openReadonly();
    }

    /**
     * Returns the row with this UUID_, or an empty set when there is none.
     */
    public DataSet searchMessageByUid(String uuid) {
        MysqlQuery query = new MysqlQuery(sqlmqHandle);
        query.add("select * from %s", s_sqlmq_info);
        query.addWhere().eq("UUID_", uuid).build();
        return query.openReadonly();
    }

    /**
     * Sets a raw status value on every listed message that exists; ids with no row are not matched
     * and are skipped.
     */
    public void updateMessageStatus(int status, List<String> uuids) {
        MysqlQuery query = new MysqlQuery(sqlmqHandle);
        query.add("select * from %s", s_sqlmq_info);
        query.addWhere().in("UUID_", uuids).build();
        query.open();
        while (query.fetch()) {
            query.edit();
            query.setValue("status_", status);
            query.setValue("update_time_", new Datetime());
            query.setValue("version_", query.getInt("version_") + 1);
            query.post();
        }
    }

    /**
     * Records a failure for a message that had no row or whose consume threw; after 10 recorded
     * failures the row becomes Fail.
     */
    public void appendErrorMessage(AbstractQueue consumer, MessageData props) {
        // 若不存在则自动生成uuid
        if (Utils.isEmpty(props.getMsgId()))
            props.setMsgId(UUID.randomUUID().toString());
        // 第一次运行执行追加常规消息
        MysqlQuery query = new MysqlQuery(sqlmqHandle);
        query.add("select * from %s", s_sqlmq_info);
        query.addWhere().eq("UUID_", props.getMsgId()).build();
        query.open();
        // The first error creates a standalone row: empty group, level 0, consume_times_ 1, status
        // Retry.
        if (query.eof()) {
            query.append();
            query.setValue("group_code_", "");
            query.setValue("UUID_", props.getMsgId());
            query.setValue("queue_", consumer.getId());
            if (props.getManager() != null) {
                MessageManager manager = props.getManager();
                if (manager.getOptions().size() > 0) {
                    query.setValue("options_", JsonTool.toJson(manager.getOptions()));
                    query.setValue("order_", manager.getOption(MessageManager.Option_order, String.class));
                }
            }
            query.setValue("master_", props.isMaster());
            query.setValue("message_", props.getData());
            query.setValue("consume_times_", 1);
            query.setValue("execution_sequence_", 0);
            query.setValue("status_", StatusEnum.Retry.ordinal());
            query.setValue("delayTime_", props.getSleep());
            // The poll resends this row once now plus sleep has passed.
            query.setValue("show_time_", new Datetime().inc(DateType.Second, props.getSleep()));
            query.setValue("level_", 0);
            query.setValue("max_level_", 0);
            query.setValue("service_", QueueServiceEnum.RabbitMQ.ordinal());
            query.setValue("product_", product);
            query.setValue("industry_", serverConfig.getIndustry());
            query.setValue("queue_class_", consumer.getClass().getSimpleName());
            query.setValue("remark_", props.getRemark());
            query.setValue("version_", 0);
            query.setValue("create_user_", "");
            query.setValue("create_time_", new Datetime());
            query.setValue("update_time_", new Datetime());
            query.post();

            sqlmqLog.addLog(props.getMsgId(), "SqlmqContainer:465: 普通消息，第 1 次执行发生错误");
        } else {
            query.edit();
            // A row at 8 goes to 9 and stays Retry; a row at 9 goes to 10, becomes Fail, and stops
            // its group.
            int consumeTimes = query.getInt("consume_times_") + 1;
            if (consumeTimes < 10) {
                query.setValue("status_", StatusEnum.Retry.ordinal());
                query.setValue("remark_", props.getRemark());
                sqlmqLog.addLog(props.getMsgId(), String.format("SqlmqContainer:473: 第 %d 次执行发生错误", consumeTimes));
            } else {
                query.setValue("status_", StatusEnum.Fail.ordinal());
                query.setValue("remark_", props.getRemark());
                stopGroup(props.getGroupId(), props.getMsgId(), query.getInt("level_"));
                sqlmqLog.addLog(props.getMsgId(), "SqlmqContainer:478: 发生错误达10次，不再自动重试");
            }
            query.setValue("delayTime_", props.getSleep());
            query.setValue("show_time_", new Datetime().inc(DateType.Second, props.getSleep()));
            query.setValue("consume_times_", consumeTimes);
            query.setValue("remark_", props.getRemark());
            query.setValue("update_time_", new Datetime());
            query.setValue("version_", query.getInt("version_") + 1);
            query.post();
        }
    }

    /**
     * Puts every Wait row above currentLevel back to Sleep, then marks the group stopped, not
     * completed; after that it starts the first master row that is still asleep.
     */
    public void stopGroup(String groupId, String msgId, int currentLevel) {
        boolean master = false;
        // 查找出所有高于当前级别的消息
        MysqlQuery query = new MysqlQuery(sqlmqHandle);
        query.add("select * from %s", s_sqlmq_info);
        query.addWhere().eq("group_code_", groupId).gte("level_", currentLevel + 1).build();
        query.open();
        while (query.fetch()) {
            StatusEnum status = query.getEnum("status_", StatusEnum.class);
            // 如果是主站异步消息，则需要启动它
            if (status == StatusEnum.Sleep && query.getBoolean("master_")) {
                master = true;
                continue;
            }

            // 将所有的待运行状态恢复为休眠状态
            if (status == StatusEnum.Wait) {
                String errorMessage = Lang.as("被连动停止执行");
                query.edit();
                query.setValue("status_", StatusEnum.Sleep);
                query.setValue("update_time_", new Datetime());
                query.setValue("version_", query.getInt("version_") + 1);
                query.setValue("remark_", errorMessage);
                query.post();
                sqlmqLog.addLog(query.getString("UUID_"), errorMessage);
            }
        }
        // false marks a stop after a failure; checkNextMessage passes true when the last level
        // completes.
        sqlmqGroup.stopGroup(groupId, false);
        // 如果有主站异步消息，则需要启动
        if (master) {
            query.first();
            while (query.fetch()) {
                if (query.getBoolean("master_") && query.getEnum("status_", StatusEnum.class) == StatusEnum.Sleep) {
                    try {
                        sqlmqLog.addLog(query.getString("UUID_"), LogUtils.line() + " 被前级消息唤醒");
                        startNow(query);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    // Returns after the first master row, so at most one master message is started
                    // per call.
                    return;
                }
            }
        }
    }

    /**
     * 创建一个消息组
     */
    public String createGroup(SqlmqGroupData groupData) {
        // Returns the group id held by groupData once sqlmqGroup.createGroup has received it.
        sqlmqGroup.createGroup(groupData);
        return groupData.getGroupId();
    }

    /**
     * 查找产品型号底下最新一个消息组
     */
    public Optional<SqlmqGroupData> getLatestGroup(String project) {
        // This local ConfigReader hides the injected field of the same name for the rest of the
        // method.
        ConfigReader configReader = SpringBean.get(ConfigReader.class);
        String sqlmqSite = configReader.getProperty("summer.mq.host", "");
        String sqlmqToken = configReader.getProperty("summer.mq.token", "");
        // A value that is not a number makes Integer.valueOf throw NumberFormatException before
        // any request is made.
        Integer enable = Integer.valueOf(configReader.getProperty("summer.mq.enable", "0"));
        String industry = configReader.getIndustry();
        if (enable != null && enable == 1) {
            String url = "";
            String response;
            try {
                // 日志与异常中只保留不含 token 的地址
                url = String.format("%s/%s/%s/getLatestGroup", sqlmqSite, configReader.getAppProduct(), industry);
                response = WebClient.post(url + "?token=" + sqlmqToken, Map.of("project", project));
            } catch (Exception e) {
                log.error("取最新一个消息组记录失败 {}", url, new KnowallException(e).add(url).add(project));
                // Only the message text is rethrown; the full cause is in the logged
                // KnowallException.
                throw new RuntimeException(e.getMessage());
            }
            if (response == null)
                throw new RuntimeException(String.format("取最新一个消息组记录失败 %s", url));
            // A reply that parses to null gives an empty Optional, not an exception.
            return Optional.ofNullable(JsonTool.fromJson(response, SqlmqGroupData.class));
        }
        return sqlmqGroup.getLatestGroup(project);
    }

    /**
     * 查找产品型号底下最新一个未执行完的消息组
     */
    public Optional<SqlmqGroupData> inProgress(String project) {
        // Empty when there is no group or when its done count equals its total; for example, 5 of
        // 5 gives empty and 3 of 5 returns the group.
        Optional<SqlmqGroupData> result = getLatestGroup(project);
        if (result.isEmpty())
            return Optional.empty();
        SqlmqGroupData data = result.get();
        if (data.getTotalNum() == data.getDoneNum())
            return Optional.empty();
        else
            return result;
    }

    public DataSet getQueueGroup(DataRow headIn) {
        return sqlmqGroup.getQueueGroup(headIn);
    }

    /**
     * 根据消息组编号及订单号搜索消息
     */
    public DataSet searchGroupCodeMessages(List<String> groupCodeList, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(sqlmqHandle);
        query.add("select * from %s", s_sqlmq_info);
        SqlWhere where = query.addWhere();
        where.in("group_code_", groupCodeList);
        if (headIn.hasValue("order")) {
            where.like("order_", headIn.getString("order"), LinkOptionEnum.All);
        }
        where.build();
        query.add("order by create_time_");
        return query.openReadonly();
    }

    /**
     * Parses the delivered text; if it has a msgId with a row, the row's values are loaded over
     * the parsed ones, and the stored options_ JSON is copied into manager.
     */
    public MessageData getMessageProps(MessageManager manager, String msgData) {
        MessageData message = new MessageData().loadFrom(msgData);
        message.setManager(manager);
        String msgId = message.getMsgId();
        if (!Utils.isEmpty(msgId)) {
            MysqlQuery query = new MysqlQuery(sqlmqHandle);
            query.add("select * from %s", s_sqlmq_info);
            query.addWhere().eq("UUID_", msgId).build();
            query.open();
            // With no row, the message is returned as it was parsed, and checkNextMessage later
            // logs the same missing id.
            if (query.eof()) {
                log.error("not find msgId: {}", msgId);
                return message;
            }
            message.loadFrom(query.current());
            String options = query.getString("options_");
            if (!Utils.isEmpty(options)) {
                HashMap<String, String> hashMap = JsonTool.fromJson(options, HashMap.class, String.class, String.class);
                if (hashMap != null && hashMap.size() > 0) {
                    hashMap.forEach((k, v) -> {
                        manager.setOption(k, v);
                    });
                }
            }
        }
        return message;
    }

    /**
     * Adds a new message to a group's level structure. At least one row at curLevel or above must
     * exist, otherwise it throws.
     */
    public String insertItem(MessageManager manager, IHandle handle, QueueItem item, String groupId, int curLevel, boolean downgrade) {
        // 排队梯队，如果不在当前级别，则增加级别号
        int maxLevel = 0;
        MysqlQuery query = new MysqlQuery(sqlmqHandle);
        query.add("select * from %s", s_sqlmq_info);
        query.addWhere().eq("group_code_", groupId).gte("level_", curLevel).build();
        query.open();
        if (query.eof()) {
            throw new RuntimeException(String.format("%s-%s group not found", groupId, curLevel));
        }
        while (query.fetch()) {
            if (query.getInt("level_") == curLevel) {
                // Options and order are copied from rows at curLevel, so the new message carries
                // the same manager options as its peers.
                String options = query.getString("options_");
                if (!Utils.isEmpty(options)) {
                    HashMap<String, String> hashMap = JsonTool.fromJson(options, HashMap.class, String.class, String.class);
                    if (hashMap != null && hashMap.size() > 0) {
                        hashMap.forEach((k, v) -> {
                            manager.setOption(k, v);
                        });
                    }
                }
                manager.setOption(MessageManager.Option_order, query.getString("order_"));
            }
            // Without downgrade, every level from curLevel up moves up one and the new message
            // takes curLevel, so it runs first. With downgrade, only higher levels move and the
            // new message takes curLevel+1. For levels 0,1,2 and curLevel 1: without downgrade the
            // old 1,2 become 2,3 and the new one is 1; with it, the old 2 becomes 3 and the new
            // one is 2.
            if (!downgrade || query.getInt("level_") > curLevel) {
                query.edit();
                query.setValue("level_", query.getInt("level_") + 1);
                query.setValue("max_level_", query.getInt("max_level_") + 1);
                query.setValue("version_", query.getInt("version_") + 1);
                query.post();
                maxLevel = Math.max(maxLevel, query.getInt("max_level_"));
            }
        }
        // The new message takes the queue's own sleep and forms its own sequence: position 0 of 1.
        MessageData payload = new MessageData();
        payload.setGroupId(groupId);
        payload.setMsgId(UUID.randomUUID().toString());
        payload.setQueue(item.queue());
        payload.setData(item.data());
        payload.setSleep(item.queue().getSleep());
        if (downgrade) {
            payload.setCurLevel(curLevel + 1);
        } else {
            payload.setCurLevel(curLevel);
        }
        payload.setCurSequence(0);
        payload.setMaxSequence(1);
        payload.setMaxLevel(maxLevel + 1);

        // 加入异步消息
        sqlmqGroup.incGroup(groupId);
        appendMessage(manager, handle, payload);
        return payload.getMsgId();
    }

    /**
     * Returns at once; the task runs later on its own virtual thread.
     */
    public void submit(Runnable task) {
        executor.submit(task);
    }

    /**
     * Consumes one delivery of the queue on its own thread: getMessageProps, consume, then
     * checkNextMessage, or appendErrorMessage where the message has no row yet or consume threw.
     */
    public void consume(AbstractQueue consumer, String msgData) {
        submit(() -> {
            MessageGroup manager = new MessageGroup();
            // The manager is marked async before getMessageProps fills its options.
            manager.setAsync(true);
            MessageData props = getMessageProps(manager, msgData);
            long startTime = System.currentTimeMillis();
            try {
                boolean result = consumer.consume(manager, props, null);
                // Success always goes to checkNextMessage. A failure with a msgId goes there too,
                // to Retry or Fail. A failure without a msgId has no row yet, so
                // appendErrorMessage creates one.
                if (result || !Utils.isEmpty(props.getMsgId()))
                    checkNextMessage(consumer, props, result);
                else
                    appendErrorMessage(consumer, props);
            } catch (Exception e) {
                log.error(e.getMessage(), new KnowallException(e).add(consumer.getId(), msgData));
                // A thrown exception always goes to appendErrorMessage, with the exception text as
                // the remark.
                appendErrorMessage(consumer, props.setRemark(e.getMessage()));
            }
            long time = System.currentTimeMillis() - startTime;
            // The measured time includes the status updates; going over Timeout only logs a
            // warning.
            if (time > QueueTimeoutException.Timeout) {
                QueueTimeoutException e = new QueueTimeoutException(consumer.getClass(), msgData, time);
                log.warn(e.getMessage(), e);
            }
            // Consumer time is recorded after every delivery, whether it succeeded, failed or
            // threw.
            sqlmqName.updateConsumerTime(consumer.getClass().getSimpleName(), time);
        });
    }
}
