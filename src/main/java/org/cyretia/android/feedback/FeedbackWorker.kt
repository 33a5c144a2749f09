/*
 * WorkManager entry point that flushes the feedback outbox. doWork drains the application's one
 * FeedbackOutbox and asks for a retry while anything is left, so WorkManager's backoff paces the
 * next attempt. enqueue registers one unique job that waits for a network.
 */
package org.cyretia.android.feedback

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import org.cyretia.android.CyreTiaApplication
import org.cyretia.android.log.AppLog

/**
 * Replays the queued feedback ([FeedbackOutbox.drain]) once a network is available. A drain
 * stopped by a transient or rate-limited answer is retried later.
 */
class FeedbackWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val outbox = (applicationContext as CyreTiaApplication).feedbackOutbox
        val done = outbox.drain()
        AppLog.i(TAG, "feedback flush done=$done")
        return if (done) Result.success() else Result.retry()
    }

    companion object {
        private const val TAG = "OromoFeedback"
        const val WORK_NAME = "feedback-flush"

        /**
         * KEEP leaves a flush that is already queued or running in place; a running drain re-reads
         * the outbox, so it also sends what was queued after it started.
         */
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequestBuilder<FeedbackWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME, ExistingWorkPolicy.KEEP, request,
            )
        }
    }
}
