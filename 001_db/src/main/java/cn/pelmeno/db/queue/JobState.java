/*
 * The states JobManager gives a job; Play is the only one.
 */
package cn.pelmeno.db.queue;

public enum JobState {
    Play
}
