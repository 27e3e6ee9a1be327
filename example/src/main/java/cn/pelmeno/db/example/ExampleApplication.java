/*
 * Starts the Spring context and sends a MessageGroup whose first level holds two GreetQueue items
 * and whose next level holds one ReportQueue item. It prints the group's outcome and the rows
 * stored for it. It then polls ServerManager for a host in this server's industry, up to 100 times
 * at 100 ms apart, and exits with the context's exit code.
 */
package cn.pelmeno.db.example;

import cn.pelmeno.db.core.ConfigReader;
import cn.pelmeno.db.core.DataSet;
import cn.pelmeno.db.core.Handle;
import cn.pelmeno.db.core.StateMessage;
import cn.pelmeno.db.queue.MessageGroup;
import cn.pelmeno.db.queue.QueueItem;
import cn.pelmeno.db.queue.ServerManager;
import cn.pelmeno.db.queue.sqlmq.SqlmqContainer;
import cn.pelmeno.db.queue.sqlmq.SqlmqQueue.StatusEnum;
import cn.pelmeno.db.queue.sqlmq.SqlmqSession;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Sends a two-level message group through sqlmq and RabbitMQ, waits for it, prints its messages and
 * the host that ServerManager picks for this server's group, and exits.
 */
@SpringBootApplication(scanBasePackages = "cn.pelmeno.db")
@EnableScheduling
public class ExampleApplication {

    public static void main(String[] args) throws InterruptedException {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        MessageGroup group = new MessageGroup(new Handle(context.getBean(SqlmqSession.class)));
        group.addItem(new QueueItem(context.getBean(GreetQueue.class), "hello"));
        group.addItem(new QueueItem(context.getBean(GreetQueue.class), "world"));
        group.next().addItem(new QueueItem(context.getBean(ReportQueue.class), "two greetings sent"));
        StateMessage result = group.start(0, 30);
        // When the result is not ok, its message is printed in place of done.
        System.out.printf("group %s: %s%n", group.groupId(), result.isOk() ? "done" : result.message());

        DataSet info = context.getBean(SqlmqContainer.class).findGroupInfo(group.groupId());
        // Each fetched row gives a level, queue name, message and status.
        while (info.fetch())
            System.out.printf("level %d, %s, %s: %s%n", info.getInt("level_"), info.getString("queue_name_"),
                    info.getString("message_"), info.getEnum("status_", StatusEnum.class));

        // the server announces itself on a schedule
        String industry = context.getBean(ConfigReader.class).getIndustry();
        ServerManager manager = context.getBean(ServerManager.class);
        String host = null;
        // Stops at the first host found. After about ten seconds without one, host stays null and
        // prints as null.
        for (int i = 0; i < 100 && host == null; i++) {
            host = manager.getHost(industry, false);
            Thread.sleep(100);
        }
        System.out.printf("host of %s: %s%n", industry, host);
        // SpringApplication.exit closes the context and returns its exit code, which then ends the
        // JVM.
        System.exit(SpringApplication.exit(context));
    }
}
