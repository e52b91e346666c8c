// Stand-in for the launcher: places the widget on the preferences file the app's Dart layer would
// have written, hands it sizes as a launcher does on a resize, and prints what the widget shows.
// Run: mvn test -Dtest=WidgetPreview [-Dprefs=FILE] [-Dsizes=WxH,...] [-Dpng=FILE]
package com.lanbetia.mediario

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class WidgetPreview {
    @Test fun preview() {
        val context = RuntimeEnvironment.getApplication()
        val prefsFile = File(context.applicationInfo.dataDir, "shared_prefs/HomeWidgetPreferences.xml")
        prefsFile.parentFile!!.mkdirs()
        File(System.getProperty("prefs") ?: "stubs/HomeWidgetPreferences.xml").copyTo(prefsFile, overwrite = true)

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val launcher = shadowOf(appWidgetManager)
        val id = launcher.createWidget(MediarioWidgetProvider::class.java, R.layout.widget_mediario)
        val sizes = System.getProperty("sizes")?.split(",")
            ?.map { it.split("x").let { (w, h) -> SizeF(w.toFloat(), h.toFloat()) } }.orEmpty()
        if (sizes.isNotEmpty()) {
            // A launcher sends these options itself, with the sizes and bounds it measures, each
            // time the widget is resized; here they go out once, right after placement, and only
            // when sizes are given.
            appWidgetManager.updateAppWidgetOptions(id, Bundle().apply {
                putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, ArrayList(sizes))
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, sizes.minOf { it.width }.toInt())
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, sizes.minOf { it.height }.toInt())
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, sizes.maxOf { it.width }.toInt())
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, sizes.maxOf { it.height }.toInt())
            })
        }

        val root = launcher.getViewFor(id)
        val density = context.resources.displayMetrics.density
        fun show(view: View) {
            if (view.id != View.NO_ID) {
                val visibility = mapOf(View.VISIBLE to "visible", View.INVISIBLE to "invisible", View.GONE to "gone")
                val text = if (view is TextView) " \"${view.text}\" ${view.textSize / density}dp" else ""
                println("${context.resources.getResourceEntryName(view.id)}: ${visibility[view.visibility]}$text")
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
        show(root)

        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        println(if (alarm == null) "alarm: none" else
            "alarm: ${Instant.ofEpochMilli(alarm.triggerAtMs)}, exact: ${alarm.windowLengthMs == ShadowAlarmManager.WINDOW_EXACT}")
        for (job in context.getSystemService(JobScheduler::class.java)!!.allPendingJobs) {
            println("job ${job.id}: triggers on ${job.triggerContentUris?.joinToString { it.uri.toString() }}")
        }
        for (viewId in intArrayOf(R.id.widget_dose_container, R.id.widget_appt_container, R.id.widget_emergency_button)) {
            root.findViewById<View>(viewId)!!.performClick()
            val opened = shadowOf(context).nextStartedActivity
            println("tap ${context.resources.getResourceEntryName(viewId)}: opens ${opened?.dataString}")
        }

        System.getProperty("png")?.let { path ->
            // The portrait size is the tallest one given, else the provider's 250x110 dp default.
            val size = sizes.minByOrNull { it.width / it.height } ?: SizeF(250f, 110f)
            val width = (size.width * density).toInt()
            val height = (size.height * density).toInt()
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, width, height)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("png: $path (${width}x$height px)")
        }
    }
}
