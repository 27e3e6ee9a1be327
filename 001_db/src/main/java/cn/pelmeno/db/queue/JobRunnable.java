package cn.pelmeno.db.queue;

/**
 * A scheduled job that runs only in the state its JobManager gives it.
 */
public interface JobRunnable {

    void setJobManager(JobManager jobManager);

    boolean notice(JobState state);

    boolean isWorking();
}
