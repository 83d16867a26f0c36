package uk.co.elririx.cpbluetoothandroid.bluetooth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Builder object for connection options /
 * <p>
 *     Options with defaults: <br>
 *         {@code timeout = 30000;} <br>
 *         {@code retryLimit = 3;} <br>
 *         {@code retryWaitMilliSeconds = 1000;} <br>
 * </p>
 */
public class ConnectionOptionsBuilder {
    /**
     * Defaults used when no setter is called: 30000 ms timeout, 3 retries, and a first wait of
     * 1000 ms.
     */
    private int timeout = 30000;
    private int retryLimit = 3;
    private int retryWaitMilliSeconds = 1000;

    @Nullable private ConnectionOptions.RetryWaitStrategy retryWaitStrategy;

    /**
     * Sets timeout in milli seconds
     *
     * @param timeout Number of milli seconds to complete entire connection attempt
     * @return Builder
     */
    public ConnectionOptionsBuilder setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Set max number of times retry attempts should be attempted to make a connection
     *
     * @param retryLimit Max number of retry attempts
     * @return Builder
     */
    public ConnectionOptionsBuilder setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
        return this;
    }

    /**
     * Sets the number of milli seconds between retry attempts
     *
     * @param retryWaitMilliSeconds Time in milli seconds to wait before each retry attempt.
     * @return Builder
     */
    public ConnectionOptionsBuilder setRetryWaitMilliSeconds(int retryWaitMilliSeconds) {
        // Not checked here. build() throws IllegalArgumentException if this is zero or negative.
        this.retryWaitMilliSeconds = retryWaitMilliSeconds;
        return this;
    }

    /**
     * Sets strategy for how long to wait between retries
     *
     * @param retryWaitStrategy Strategy
     * @return Builder
     */
    public ConnectionOptionsBuilder setRetryWaitStrategy(ConnectionOptions.RetryWaitStrategy retryWaitStrategy) {
        // Passing null makes build() fall back to the incrementing strategy.
        this.retryWaitStrategy = retryWaitStrategy;
        return this;
    }

    /**
     * Retry wait strategy will increment the current wait time by 1000 milli seconds for each retry
     *
     * @return Builder
     */
    public ConnectionOptionsBuilder setIncrementingFromLimitWaitStrategy() {
        this.retryWaitStrategy = getIncrementingFromLimitWaitStrategy();
        return this;
    }

    /**
     * Retry wait strategy will keep the current wait time unchanged between retries
     *
     * @return Builder
     */
    public ConnectionOptionsBuilder setConstantWaitStrategy() {
        // Returns its input unchanged, so every retry waits the same time.
        this.retryWaitStrategy = currentWaitTime -> currentWaitTime;
        return this;
    }

    /**
     * Retry wait strategy indicates no retries should be attempted
     *
     * @return Builder
     */
    public ConnectionOptionsBuilder noRetry() {
        this.retryWaitStrategy = new ConnectionOptions.RetryWaitStrategy() {
            @Override
            public @Nullable Integer nextRetryWaitTime(int currentWaitTime) {
                // Always returns null, which means no retry.
                return null;
            }
        };
        return this;
    }

    /**
     * Creates connection options object with data in this builder
     *
     * @return ConnectionOptions object
     */
    public ConnectionOptions build() {
        ConnectionOptions.RetryWaitStrategy defaultStrategy = getDefaultWaitStrategy();
        // With no strategy set, waits grow by 1000 ms per retry. Starting at 1000 ms, they go
        // 2000, 3000, 4000.
        ConnectionOptions.RetryWaitStrategy strategy = this.retryWaitStrategy != null ? this.retryWaitStrategy : defaultStrategy;
        return new ConnectionOptions(this.timeout, this.retryLimit, this.retryWaitMilliSeconds, strategy);
    }

    @NonNull
    private ConnectionOptions.RetryWaitStrategy getDefaultWaitStrategy() {
        return getIncrementingFromLimitWaitStrategy();
    }

    @NonNull
    private ConnectionOptions.RetryWaitStrategy getIncrementingFromLimitWaitStrategy() {
        return currentWaitTime -> currentWaitTime + 1000;
    }
}
