/*
 * Collects queue messages into ordered levels and runs them either synchronously in-line or
 * through a queue service, which is the local SqlmqContainer or a remote HTTP sqlmq service. The
 * constructor creates a random group id and opens the first level. next() closes the current level
 * and opens a new one, and addItem() appends to whichever level is open. start() validates the
 * levels and runs them with startNow() when their summed expected time fits the synchronous wait.
 * Otherwise the summer.mq.enable setting chooses startAsyncRemote or startAsyncLocal. init() can
 * be called first to reject a project that already has a group in progress.
 */
package cn.pelmeno.db.queue;

import cn.pelmeno.db.core.ConfigReader;
import cn.pelmeno.db.core.Datetime;
import cn.pelmeno.db.core.IHandle;
import cn.pelmeno.db.core.Lang;
import cn.pelmeno.db.core.SpringBean;
import cn.pelmeno.db.core.StateMessage;
import cn.pelmeno.db.core.Utils;
import cn.pelmeno.db.log.KnowallException;
import cn.pelmeno.db.queue.sqlmq.SqlmqContainer;
import cn.pelmeno.db.queue.sqlmq.SqlmqGroupData;
import cn.pelmeno.db.tool.JsonTool;
import cn.pelmeno.db.tool.SimpleMessage;
import cn.pelmeno.db.tool.WebClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;

public class MessageGroup implements MessageManager {
    private static final Logger log = LoggerFactory.getLogger(MessageGroup.class);
    /**
     * State code set by startNow on its successful result, so callers can tell an in-line
     * completion from an asynchronous hand-off.
     */
    public static final int ExecuteNowOK = 2;
    public static final int ExecuteAsynSlow = 3;
    private IHandle handle;
    private String groupId = "";
    private String industry;
    private String project;
    private HashMap<String, Object> options = new HashMap<>();
    private String serialNumber;
    /**
     * The outer list holds the levels in run order and each inner list holds the messages of one
     * level; level is the index of the last, currently open inner list.
     */
    private List<List<MessageData>> items = new ArrayList<>();
    /**
     * Starting at -1 lets the constructor's first next() open level 0 without the empty-level
     * check.
     */
    private int level = -1;
    private boolean async;
    private boolean groupCreated = false;

    /**
     * No level is opened and groupId stays empty here, so next() must be called before addItem,
     * which would otherwise index level -1.
     */
    public MessageGroup() {

    }

    public MessageGroup(IHandle handle) {
        this(handle, null);
    }

    /**
     * With a null project the group id is used, giving the group a project key no other group
     * shares for the init() check; serialNumber is the creation time rendered as text.
     */
    public MessageGroup(IHandle handle, String project) {
        super();
        this.handle = handle;
        this.groupId = UUID.randomUUID().toString();
        if (project != null)
            this.project = project;
        else
            this.project = this.groupId;
        this.serialNumber = new Datetime().toString();
        this.next();
    }

    /**
     * 判断是否存在相同的业务正在处理中
     *
     * @return 无异常表明成功
     */
    public MessageGroup init() throws QueueInitException {
        // Asks the container for an unfinished group under the same project; if one exists it
        // throws with that group's done and total counts, e.g. 3 of 10, and no items have to be
        // added before calling this.
        SqlmqContainer container = SpringBean.get(SqlmqContainer.class);
        Optional<SqlmqGroupData> group = container.inProgress(project);
        if (group.isPresent()) {
            var data = group.get();
            var message = String.format(Lang.as("%s 正在执行中(%s/%s)，请稍等"), project, data.getDoneNum(), data.getTotalNum());
            throw new QueueInitException(message);
        }
        return this;
    }

    public String groupId() {
        return groupId;
    }

    /**
     * Refuses to close an empty level, so every level except the one opened last holds at least
     * one message.
     */
    public MessageGroup next() {
        if (level > -1) {
            List<MessageData> list = items.get(level);
            if (list.size() == 0) {
                throw new RuntimeException("不得添加空的消息组");
            }
        }
        items.add(new ArrayList<>());
        level++;
        return this;
    }

    @Override
    public MessageData addItem(QueueItem item) {
        // Each message is bound to this manager and group, gets a fresh random msgId and takes its
        // delay from the queue's sleep setting.
        MessageData message = new MessageData();
        message.setManager(this);
        message.setGroupId(groupId);
        message.setQueue(item.queue());
        message.setData(item.data());
        message.setSleep(item.queue().getSleep());
        message.setMsgId(UUID.randomUUID().toString());

        items.get(level).add(message);
        return message;
    }

    public StateMessage start(int nowWaitingTime, int asynWaitingTime) {
        if (items.size() == 0) {
            return SimpleMessage.fail(Lang.as("消息组为空，无法执行"));
        }

        // total counts messages over all levels and masterTotal the master messages; a master that
        // shares its level with any other message fails immediately.
        int total = 0;
        int masterTotal = 0;
        for (List<MessageData> list : items) {
            total = total + list.size();
            for (MessageData child : list) {
                if (child.isMaster()) {
                    masterTotal++;
                    if (list.size() > 1)
                        return SimpleMessage.fail(Lang.as("master 消息必须单独一级"));
                }
            }
        }

        if (total == 0) {
            return SimpleMessage.fail(Lang.as("消息组内容为空，无法执行"));
        }

        if (masterTotal > 1) {
            return SimpleMessage.fail(Lang.as("消息组仅允许存在最多一个 master"));
        }

        // 预期耗时在同步等待时间内则直接同步执行
        if (nowWaitingTime > 0 && getExpectedTimes() <= nowWaitingTime * 1000) {
            return startNow();
        }

        var configReader = SpringBean.get(ConfigReader.class);
        // Only the value 1 selects the remote service; a non-numeric setting makes Integer.valueOf
        // throw NumberFormatException.
        Integer enable = Integer.valueOf(configReader.getProperty("summer.mq.enable", "0"));
        if (enable != null && enable == 1) {
            startAsyncRemote(total);
        } else {
            startAsyncLocal(total);
        }

        if (asynWaitingTime > 0) {
            // ExecuteAsynSlow tells the caller the messages were sent but the result was not ready
            // within asynWaitingTime.
            StateMessage result = AsyncMessage.check(groupId, asynWaitingTime);
            if (result.isOk())
                return result;
            else
                return SimpleMessage.ok().setState(ExecuteAsynSlow).setMessage(Lang.as("消息队列已发送，请稍等"));
        } else {
            // With no asynchronous wait the call returns right after sending, without checking
            // progress.
            return SimpleMessage.ok().setMessage(Lang.as("消息队列已发送"));
        }
    }

    /**
     * 获取预期的返回时间
     *
     * @return 毫秒数
     */
    private int getExpectedTimes() {
        int expectedTimes = 0;
        for (List<MessageData> list : items) {
            for (MessageData child : list)
                expectedTimes += child.getQueue().getExpectedTimes();
        }
        return expectedTimes;
    }

    /**
     * Consumes level by level in list order with a null callback and stops at the first message
     * that returns false, leaving the earlier ones already consumed; called directly it skips
     * start()'s validation.
     */
    public StateMessage startNow() {
        for (List<MessageData> list : items) {
            for (MessageData child : list) {
                if (!child.getQueue().consume(this, child, null))
                    return SimpleMessage.fail(Lang.as("同步执行失败，未知原因"));
            }
        }
        return SimpleMessage.ok().setState(ExecuteNowOK).setMessage(Lang.as("同步执行完成"));
    }

    /**
     * 使用 SqlmqContainer 进行异步处理
     */
    private void startAsyncLocal(int total) {
        // Registers the group with its message total, stores every message with its position, then
        // pushes only the level-0 messages without delay to RabbitMQ; later levels and delayed
        // messages are only stored here.
        SqlmqContainer container = SpringBean.get(SqlmqContainer.class);
        SqlmqGroupData group = new SqlmqGroupData(handle, project);
        group.setGroupId(groupId);
        group.setSerialNumber(serialNumber);
        group.setTotalNum(total);
        if (!groupCreated)
            container.createGroup(group);

        // 将所有消息载入数据库中
        int curLevel = 0;
        for (List<MessageData> list : items) {
            int curSequence = 0;
            for (MessageData payload : list) {
                // Position fields, e.g. levels of sizes 2 and 1: the second message of level 0
                // gets curLevel 0, curSequence 1, maxLevel 2, maxSequence 2.
                payload.setCurLevel(curLevel);
                payload.setCurSequence(curSequence);
                payload.setMaxLevel(items.size());
                payload.setMaxSequence(list.size());
                container.appendMessage(this, handle, payload);
                curSequence++;
            }
            curLevel++;
        }

        // 将第一连级的非延时消息加入队列
        for (MessageData item : items.get(0)) {
            if (item.getSleep() == 0) {
                item.getQueue().pushToRabbitMQ(item.toString());
            }
        }
    }

    /**
     * 使用 summer-cloud/sqlmq 进行异步处理
     */
    private void startAsyncRemote(int total) {
        // Talks to the remote service in three POSTs, create group, append each message, start,
        // all on URLs of the form host/product/industry/action?token=...; this group's industry,
        // when set, replaces the configured one.
        var configReader = SpringBean.get(ConfigReader.class);
        String sqlmqSite = configReader.getProperty("summer.mq.host", "");
        String sqlmqToken = configReader.getProperty("summer.mq.token", "");
        String industry = configReader.getIndustry();
        if (Utils.isNotEmpty(getIndustry()))
            industry = getIndustry();
        SqlmqGroupData group = new SqlmqGroupData(handle, project);
        group.setGroupId(groupId);
        group.setSerialNumber(serialNumber);
        group.setTotalNum(total);
        if (!groupCreated) {
            var url = "";
            var response = "";
            try {
                // 组识符
                url = String.format("%s/%s/%s/group?token=%s", sqlmqSite, configReader.getAppProduct(), industry, sqlmqToken);
                response = WebClient.post(url, Map.of("group", JsonTool.toJson(group)));
            } catch (Exception e) {
                // The token is masked before the URL goes into the log and the exception context,
                // so the configured secret is not written out.
                String safeUrl = maskToken(url);
                log.error("消息分组创建失败 {}", safeUrl, new KnowallException(e).add(safeUrl).add(JsonTool.toJson(group)));
                throw new RuntimeException(e.getMessage());
            }
            // A null response is treated as failure instead of being parsed.
            if (response == null)
                throw new RuntimeException(String.format("消息分组创建无效 %s", maskToken(url)));
            // The reply is read as a SimpleMessage and a fail state becomes a RuntimeException
            // carrying its message.
            SimpleMessage state = JsonTool.fromJson(response, SimpleMessage.class);
            if (state.isFail()) {
                throw new RuntimeException(state.message());
            }
        }

        // 将所有消息提交到消息服务
        int curLevel = 0;
        for (List<MessageData> list : items) {
            int curSequence = 0;
            for (MessageData payload : list) {
                payload.setCurLevel(curLevel);
                payload.setCurSequence(curSequence);
                payload.setMaxLevel(items.size());
                payload.setMaxSequence(list.size());
                // queueId is the queue's simple class name and queueName is its @Description
                // value, falling back to the class name.
                String queueId = payload.getQueue().getClass().getSimpleName();
                var annotation = payload.getQueue().getClass().getAnnotation(Description.class);
                String queueName = annotation != null ? annotation.value() : queueId;
                // Map.of rejects null values, so a null user code throws NullPointerException; a
                // failed append aborts the loop with earlier messages already posted and the group
                // never started.
                var response = WebClient.post(String.format("%s/%s/%s/append?token=%s", sqlmqSite, configReader.getAppProduct(), industry, sqlmqToken),
                        Map.of("userCode", handle.getUserCode(),
                                "message", JsonTool.toJson(payload),
                                "queueId", queueId,
                                "queueName", queueName,
                                "options", JsonTool.toJson(options)));
                SimpleMessage state = JsonTool.fromJson(response, SimpleMessage.class);
                if (state.isFail()) {
                    throw new RuntimeException(state.message());
                }
                curSequence++;
            }
            curLevel++;
        }
        // 开始发送消息
        var response = WebClient.post(String.format("%s/%s/%s/start?token=%s", sqlmqSite, configReader.getAppProduct(), industry, sqlmqToken),
                Map.of("group", JsonTool.toJson(group)));
        SimpleMessage state = JsonTool.fromJson(response, SimpleMessage.class);
        if (state.isFail())
            throw new RuntimeException(state.message());
    }

    // 隐藏地址中的 token 参数值
    private static String maskToken(String url) {
        if (url == null)
            return null;
        // Replaces the value up to the next & or the end: ...?token=abc&x=1 becomes
        // ...?token=***&x=1; null passes through.
        return url.replaceAll("token=[^&]*", "token=***");
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getProject() {
        return project;
    }

    @Override
    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    @Override
    public HashMap<String, Object> getOptions() {
        return options;
    }

    /**
     * Returns MessageGroup rather than MessageManager so chained calls keep the group methods;
     * options travel as JSON with each remote append.
     */
    public MessageGroup setOption(String key, Object value) {
        this.getOptions().put(key, value);
        return this;
    }

    // 返回队列的总数
    public int size() {
        int total = 0;
        for (List<MessageData> list : items) {
            total += list.size();
        }
        return total;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }


}
