/*
 * Consumer listed under the description greeting. It prints each message's text and returns true
 * without using the callback.
 */
package cn.pelmeno.db.example;

import cn.pelmeno.db.queue.AbstractStringQueue;
import cn.pelmeno.db.queue.MessageManager;
import cn.pelmeno.db.queue.MessageProps;

import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Component
@Description("greeting")
public class GreetQueue extends AbstractStringQueue {

    @Override
    public boolean consume(MessageManager manager, MessageProps data, Consumer<Boolean> callback) {
        System.out.println("greet: " + data.getData());
        return true;
    }
}
