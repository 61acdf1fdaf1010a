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
     * The count lives on the worker instance, and WorkManager may create a new instance for each
     * attempt.
     */
    public int retryCount = 0;

    public BaseWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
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
