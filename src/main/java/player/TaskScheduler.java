/*
 * One process-wide scheduled executor with two core threads, each named TaskScheduler and marked
 * daemon, so they never keep the JVM alive on their own.
 */
package player;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * 全局后台任务调度（定时任务与一次性任务），守护线程
 */
public class TaskScheduler extends ScheduledThreadPoolExecutor {
    private static final TaskScheduler INSTANCE = new TaskScheduler();

    private TaskScheduler() {
        super(2, runnable -> {
            Thread thread = new Thread(runnable, "TaskScheduler");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }
}
