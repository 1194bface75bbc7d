/*
 * Shared cached thread pool whose threads PoolThreadFactory numbers through threadCount, plus a
 * check for whether the caller runs on the main looper.
 */
package app.poll;

import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class AppExecutors {

    public static final Executor executor = Executors.newCachedThreadPool(new PoolThreadFactory());
    static long threadCount = 0;

    public static boolean isMainThread() {
        return Looper.getMainLooper() != null && Looper.getMainLooper() == Looper.myLooper();
    }
}
