/*
 * Keeps every placed widget redrawn when the system font scale changes. schedule registers a job
 * with a content trigger on that setting; when it fires, onStartJob sends the provider the same
 * update broadcast the system sends, listing all current widget ids, and returns at once.
 */
package com.lanbetia.mediario

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Watches the system font size and redraws every widget when it changes, since the text fitting
 * depends on it. A content-trigger job fires once, so each widget update schedules it again.
 */
class WidgetRefresher : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        val ids = AppWidgetManager.getInstance(this)
            .getAppWidgetIds(ComponentName(this, MediarioWidgetProvider::class.java))
        sendBroadcast(Intent(this, MediarioWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        })
        // false: the work ends once the broadcast is handed off, so the job counts as done and
        // needs no jobFinished call.
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false

    companion object {
        /** Must equal the id MediarioWidgetProvider.onDisabled cancels. */
        private const val JOB_ID = 1296385097

        fun schedule(context: Context) {
            // Reusing JOB_ID makes each schedule call replace the pending job instead of adding
            // another.
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, WidgetRefresher::class.java))
                .addTriggerContentUri(
                    JobInfo.TriggerContentUri(Settings.System.getUriFor(Settings.System.FONT_SCALE), 0)
                )
                .build()
            context.getSystemService(JobScheduler::class.java)?.schedule(job)
        }
    }
}
