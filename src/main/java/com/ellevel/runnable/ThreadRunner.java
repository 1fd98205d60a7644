package com.ellevel.runnable;

import android.util.Log;

import com.ellevel.utils.Utils;

import java.util.LinkedList;

/**
 * This is thread wrapper. It is used to automatically remove task from queue and tasks execution.
 * Invokes subsequent tasks on Queue data-bucket. Able to run task in non-blocking mode.
 */
public class ThreadRunner implements Runnable {
    private final String TAG = "ElleVel-ThreadRun";
    private Thread mainRunner;
    private boolean isRunning;
    private LinkedList<Task> tasks;
    private Thread tasksRunner;

    /**
     * Constructs runner with an empty {@link java.util.LinkedList linked list} of tasks.
     */
    public ThreadRunner() {
        tasks = new LinkedList<Task>();
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // The loop polls every 500 ms, so at most one task thread runs at a time and tasks start
        // in queue order. It stops once the current task thread has finished and the queue is
        // empty.
        while (isRunning) {
            if (tasksRunner == null) {
                if (tasks.size() > 0) {
                    // Queue removal holds the lock on this, the same lock invokeLater holds while
                    // adding.
                    synchronized (this) {
                        Task task = tasks.getFirst();
                        tasks.remove(task);
                        tasksRunner = new Thread(task.getTask());
                        tasksRunner.start();
                    }
                }
            } else {
                if (!tasksRunner.isAlive() && tasks.size() == 0) {
                    isRunning = false;
                } else if (!tasksRunner.isAlive()) {
                    synchronized (this) {
                        Task task = tasks.getFirst();
                        tasks.remove(task);
                        tasksRunner = new Thread(task.getTask());
                        tasksRunner.start();
                    }
                }
            }
            if (tasksRunner.isAlive()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    Utils.log2File(ex.getMessage());
                }
            }
        }
    }

    /**
     * Appends a Runnable to the end of the task queue, unless an equal task is already queued,
     * and starts the runner thread if it is not running.
     *
     * @param r       The Runnable that will be executed.
     * @param message Task name assigned to this runnable
     */
    public synchronized void invokeLater(Runnable r, String message) {
        Task task = new Task(r, message);
        // Equality is decided by Task.equals. An equal task already queued is dropped without
        // notice. A task already taken off the queue is not compared.
        if (!tasks.contains(task)) {
            tasks.add(task);
            // A new runner thread starts only when isRunning is false. After the loop ends, the
            // next call starts a fresh one.
            if (!isRunning) {
                isRunning = true;
                mainRunner = new Thread(this);
                mainRunner.start();
            }
        }
    }
}
