package com.ellevel.runnable;

/**
 * A queued job of ThreadRunner: the Runnable and the name it was queued under. Two tasks are equal
 * when their names are, so a job queued twice under one name runs once.
 */
public class Task {

    private final Runnable task;
    private final String name;

    public Task(Runnable task, String name) {
        this.task = task;
        this.name = name;
    }

    public Runnable getTask() {
        return task;
    }

    @Override
    public boolean equals(Object that) {
        return that instanceof Task && (name == null ? ((Task) that).name == null : name.equals(((Task) that).name));
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
