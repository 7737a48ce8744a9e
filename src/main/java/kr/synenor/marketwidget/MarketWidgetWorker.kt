/*
 * Background job that reloads server data through ServerStore, then calls WidgetUpdater.updateAll;
 * any exception makes WorkManager retry later.
 */
package kr.synenor.marketwidget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class MarketWidgetWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        ServerStore.refresh(applicationContext)
        WidgetUpdater.updateAll(applicationContext)
        Result.success()
    } catch (_: Exception) { Result.retry() }
}
