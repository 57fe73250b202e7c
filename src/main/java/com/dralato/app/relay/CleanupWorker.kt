package com.dralato.app.relay

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dralato.app.DralatoApplication

/**
 * Periodic WorkManager task scheduled by RelayService.scheduleCleanupWork: removes expired relay
 * messages and applies retention and quotas. With no services there is nothing to clean.
 */
class CleanupWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        DralatoApplication.getServices()?.relayService?.cleanup()
        return Result.success()
    }
}
