package cn.pelmeno.db.tool;

import cn.pelmeno.db.core.StateMessage;

/**
 * A state and a message; a state above 0 is ok. The cloud service answers in its JSON.
 */
public class SimpleMessage implements StateMessage {
    private int state;
    private String message;

    public static SimpleMessage ok() {
        return new SimpleMessage().setState(1);
    }

    public static SimpleMessage fail(String message) {
        return new SimpleMessage().setState(0).setMessage(message);
    }

    public SimpleMessage setState(int state) {
        this.state = state;
        return this;
    }

    public SimpleMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public boolean isOk() {
        return state > 0;
    }

    public boolean isFail() {
        return !isOk();
    }

    @Override
    public String message() {
        return message;
    }
}
