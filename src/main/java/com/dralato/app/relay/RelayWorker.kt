package com.dralato.app.relay

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dralato.app.DralatoApplication

/**
 * Periodic WorkManager task scheduled by RelayService.scheduleRelayWork: runs the relay queue of
 * the services in this process. With no services there is nothing to relay.
 */
class RelayWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        DralatoApplication.getServices()?.relayService?.processRelayQueue()
        return Result.success()
    }
}
