package uk.co.elririx.cpbluetoothandroid.bluetooth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Connection options for bluetooth
 */
public class ConnectionOptions {
    /** Max time to attempt a connection */
    public final int timeout;
    /** Max number of times to attempt to retry. */
    public final int retryLimit;
    @NonNull public final RetryWaitStrategy retryWaitStrategy;
    /** Number of milli seconds to wait between retry attempts */
    public final int retryWaitMilliSeconds;

    public ConnectionOptions(int timeout, int retryLimit, int retryWaitMilliSeconds, @NonNull RetryWaitStrategy retryWaitStrategy) {
        this.timeout = timeout;
        this.retryLimit = retryLimit;
        // Only the wait is validated: zero or a negative value throws. timeout and retryLimit are
        // stored as given.
        if (retryWaitMilliSeconds <= 0) {
            throw new IllegalArgumentException("Retry wait seconds should be above zero");
        }
        this.retryWaitMilliSeconds = retryWaitMilliSeconds;
        this.retryWaitStrategy = retryWaitStrategy;
    }

    /**
     * Called with the current wait to get the next one. Returning null ends retrying.
     */
    @FunctionalInterface
    public interface RetryWaitStrategy {
        /**
         * Method for calculating next retry wait time
         * @param currentWaitTime Wait time of current retry attempt
         * @return Null means no retrying of connecting should occur
         */
        @Nullable Integer nextRetryWaitTime(int currentWaitTime);
    }
}
