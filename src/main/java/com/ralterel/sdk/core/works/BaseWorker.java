package com.ralterel.sdk.core.works;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Base for the SDK's WorkManager workers.
 */
public abstract class BaseWorker extends Worker {

    /**
     * WorkManager creates a new instance for each attempt, so the count starts at the attempts
     * already run.
     */
    public int retryCount = 0;

    public BaseWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        retryCount = workerParams.getRunAttemptCount();
    }

    // Retries up to 5 times, then fails
    public Result getRetryResult() {
        if (retryCount < 5) {
            retryCount++;
            return Result.retry();
        }
        return Result.failure();
    }

}
