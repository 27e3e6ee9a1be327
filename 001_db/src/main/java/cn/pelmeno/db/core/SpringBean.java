/*
 * Spring calls setApplicationContext when it creates this bean, and the context is kept in a
 * static field. The static get methods therefore work from any code, but only after that call;
 * before it they throw NullPointerException.
 */
package cn.pelmeno.db.core;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives code that Spring does not create the beans of the running context.
 */
@Component
public class SpringBean implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static <T> T get(Class<T> clazz) {
        return context.getBean(clazz);
    }

    public static <T> T get(String name, Class<T> clazz) {
        return context.getBean(name, clazz);
    }

    public static void printStackTrace(Class<?> clazz) {
        // Prints the caller's stack to standard error, tagged with the class name, without
        // throwing.
        new Throwable(clazz.getName()).printStackTrace();
    }
}
