/*
 * Names pool threads "ThreadPool#1", "ThreadPool#2" and so on. Synchronizing the method keeps
 * concurrent increments of the shared counter from colliding.
 */
package app.poll;

import java.util.concurrent.ThreadFactory;

final class PoolThreadFactory implements ThreadFactory {

    PoolThreadFactory() {
    }

    @Override
    public synchronized Thread newThread(Runnable runnable) {
        return new Thread(runnable, "ThreadPool#" + (++AppExecutors.threadCount));
    }
}
