package app.core;

/**
 * Holds the executors that TaskRunner runs tasks on and posts their results with.
 */
public interface ExecutorHost {
}
