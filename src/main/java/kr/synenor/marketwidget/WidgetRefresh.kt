/*
 * Schedules MarketWidgetWorker through WorkManager, always requiring a connected network. schedule
 * enqueues a 15-minute periodic job under a unique name. KEEP means repeated calls leave an
 * existing schedule untouched, and schedule also cancels any unique work named
 * "market-widget-refresh". now enqueues a one-off run, and KEEP ignores further calls while that
 * run is pending or running.
 */
package kr.synenor.marketwidget

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object WidgetRefresh {
    private val network = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun schedule(context: Context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "native-market-refresh",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(MarketWidgetWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(network)
                .build(),
        )
        WorkManager.getInstance(context).cancelUniqueWork("market-widget-refresh")
    }

    fun now(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "native-market-now",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(MarketWidgetWorker::class.java).setConstraints(network).build(),
        )
    }
}
