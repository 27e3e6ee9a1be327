/*
 * register always answers Play, so each registered job may run.
 */
package cn.pelmeno.db.queue;

import org.springframework.stereotype.Component;

@Component
public class JobManager {

    /**
     * Jobs start playing.
     */
    public JobState register(JobRunnable job) {
        return JobState.Play;
    }
}
