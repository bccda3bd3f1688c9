package co.mellevel.lib.host;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the library's network work off the main thread.
 */
public class TaskExecutor {
    /**
     * One executor for the whole process, made when the class loads.
     */
    private static final TaskExecutor instance = new TaskExecutor();
    // Threads are made as needed: a tunnel holds one for as long as it is up.
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static TaskExecutor getInstance() {
        return instance;
    }

    /**
     * A cached pool queues nothing: each task starts at once on a free or new thread.
     */
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
