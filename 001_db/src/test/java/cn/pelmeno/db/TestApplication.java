package cn.pelmeno.db;

import cn.pelmeno.db.queue.ServerManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class TestApplication {
    public static final AtomicInteger exits = new AtomicInteger();

    @Bean
    ServerManager.ExitSystem exitSystem() {
        return exits::incrementAndGet;
    }
}
