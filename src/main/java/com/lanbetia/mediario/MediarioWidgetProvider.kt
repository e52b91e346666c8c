package com.lanbetia.mediario

import Q2.k_2

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

import widget.TextFit
import widget.WidgetData
import widget.WidgetSizes

import org.json.JSONArray
import org.json.JSONObject

/** Home-screen widget (one "dose due now" + one "next appointment" + emergency button).
 *
 * The dart layer publishes dose and appointment rows with "at" timestamps and per-day values; this
 * class does the time-based selection so the widget keeps progressing without the app being opened:
 *  - Dose section  -> the first dose row whose `until` is not past and whose `at` is within a day.
 *  - Appt section  -> the first appointment whose time is still in the future.
 * An exact alarm is armed for the next point at which that selection changes.
 *
 * When the "at"-based JSON keys are missing, it falls back to the flat prefs.
 */
class MediarioWidgetProvider : AppWidgetProvider() {

    /** Re-applies the size-dependent layout as soon as the widget is resized. */
    override fun onAppWidgetOptionsChanged(
        context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Runs the full selection and alarm arming for this one id, not just the relayout.
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    // The font-change watcher job is of no use once the last widget is removed.
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        context.getSystemService(JobScheduler::class.java)?.cancel(FONT_WATCH_JOB_ID)
    }

    /**
     * Re-select + redraw when the clock or time zone changes, after boot and after an app update,
     * since the armed alarm may no longer match the new `now`.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
                -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val ids = appWidgetManager.getAppWidgetIds(
                    ComponentName(context, MediarioWidgetProvider::class.java)
                )
                // With no widgets placed, nothing is redrawn and no alarm is armed.
                if (ids.isNotEmpty()) onUpdate(context, appWidgetManager, ids)
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // This file name must match the one the Dart layer writes to, or every value reads as its
        // default.
        val prefs = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE)

        // Locale direction flag written by the Dart layer.
        val layoutDirection = if (prefs.getString("is_rtl", "false") == "true")
            View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

        // A single instant is used for every selection on this pass, so all widget ids show the
        // same rows.
        val now = System.currentTimeMillis()

        // Resolve the current dose + next appointment from the "at"-based JSON; fall back to the
        // flat prefs if that JSON hasn't been written yet.
        val data: WidgetData
        val dosesJson = prefs.getString("upcoming_doses_json", null)
        val apptsJson = prefs.getString("upcoming_appts_json", null)
        // Both JSON keys must be present. If only one exists, both sections come from the flat
        // prefs.
        if (dosesJson != null && apptsJson != null) {
            // A dose row is current while now <= until and at <= now + one day; rows without
            // `until` are skipped. Unparsable JSON selects nothing.
            val dueDose: JSONObject? = run {
                try {
                    val array = JSONArray(dosesJson)
                    for (i in 0 until array.length()) {
                        val dose = array.getJSONObject(i)
                        if (dose.has("until")) {
                            val at = dose.getLong("at")
                            // A dose row is current while until >= now and at <= now + 24 h, and
                            // the first such row in array order wins. Example: with at = now + 23
                            // h it is shown; with at = now + 25 h it is not yet.
                            if (dose.getLong("until") >= now && at <= now + WIDGET_DOSE_LEAD_MS) return@run dose
                        }
                    }
                } catch (e: Exception) {
                }
                null
            }
            // Next appointment = first row with `at` strictly after now.
            val nextAppt: JSONObject? = run {
                try {
                    val array = JSONArray(apptsJson)
                    for (i in 0 until array.length()) {
                        val appt = array.getJSONObject(i)
                        // at == now no longer counts. The first later row in array order is used,
                        // whether or not it is the earliest.
                        if (appt.getLong("at") > now) return@run appt
                    }
                } catch (e: Exception) {
                }
                null
            }

            val hasDose = dueDose != null
            val doseTime = if (dueDose != null)
                // When by_day is absent, the list is null and the plain `time` is shown. optString
                // gives "" for a missing key.
                valueAtTime(now, dueDose.optJSONArray("by_day")?.toString(), dueDose.optString("time")) else ""
            val doseName = dueDose?.optString("name") ?: ""
            val doseQty = dueDose?.optString("qty") ?: ""
            val doseFirst = dueDose?.optString("first") ?: ""
            val hasAppt = nextAppt != null
            val apptWhen = if (nextAppt != null)
                valueAtTime(now, nextAppt.optJSONArray("by_day")?.toString(), nextAppt.optString("when")) else ""
            val apptSpecialty = nextAppt?.optString("specialty") ?: ""
            data = WidgetData(hasDose, doseTime, doseName, doseQty, doseFirst, hasAppt, apptWhen, apptSpecialty)
        } else {
            // Flat prefs fallback.
            val hasDose = prefs.getString("dose_present", "false") == "true"
            val doseTime = valueAtTime(now, prefs.getString("dose_time_by_day", null), prefs.getString("dose_time", "") ?: "")
            val doseName = prefs.getString("dose_name", "") ?: ""
            val doseQty = prefs.getString("dose_qty", "") ?: ""
            val doseFirst = prefs.getString("dose_first", "") ?: ""
            val hasAppt = prefs.getString("appt_present", "false") == "true"
            val apptWhen = valueAtTime(now, prefs.getString("appt_when_by_day", null), prefs.getString("appt_when", "") ?: "")
            val apptSpecialty = prefs.getString("appt_specialty", "") ?: ""
            data = WidgetData(hasDose, doseTime, doseName, doseQty, doseFirst, hasAppt, apptWhen, apptSpecialty)
        }

        // Build the view for a portrait and a landscape size: from the size list on API 31+, else
        // from the min/max dimensions, else from the provider info's minimum size.
        for (appWidgetId in appWidgetIds) {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val sizes = run sizes@{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    @Suppress("DEPRECATION")
                    val sizeList = options.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
                        ?.filter { it.width > 0f && it.height > 0f }
                        ?.map { Pair(it.width, it.height) }
                        ?.distinct()
                    if (!sizeList.isNullOrEmpty()) {
                        // Split the sizes at the middle aspect ratio; take the smallest area on each side.
                        val aspects = sizeList.map { (w, h) -> w / h }
                        // Example: sizes 200x300 (0.67) and 400x150 (2.67) give a middle aspect of
                        // 1.67, so the first is portrait and the second landscape. With a single
                        // size, landscape falls back to portrait and only one view is built.
                        val midAspect = ((aspects.minOrNull() ?: 1f) + (aspects.maxOrNull() ?: 1f)) / 2
                        val portrait = sizeList.filter { (w, h) -> w / h <= midAspect }.minByOrNull { (w, h) -> w * h }
                            ?: sizeList.first()
                        val landscape = sizeList.filter { (w, h) -> w / h > midAspect }.minByOrNull { (w, h) -> w * h }
                            ?: portrait
                        return@sizes WidgetSizes(portrait, landscape)
                    }
                }
                val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).toFloat()
                val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT).toFloat()
                val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH).toFloat()
                val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).toFloat()
                if (minWidth > 0f && minHeight > 0f && maxWidth > 0f && maxHeight > 0f) {
                    // Portrait uses min width by max height, and landscape uses max width by min
                    // height. Example: min 180x110 and max 320x240 give 180x240 and 320x110.
                    WidgetSizes(Pair(minWidth, maxHeight), Pair(maxWidth, minHeight))
                } else {
                    val info = appWidgetManager.getAppWidgetInfo(appWidgetId)
                    val scale = context.resources.displayMetrics.density
                    // minWidth/minHeight are in px, so they are divided by density to get dp. The
                    // 250x110 dp default goes through px so both branches divide the same way.
                    val w = (info?.minWidth ?: (250 * scale).toInt()) / scale
                    val h = (info?.minHeight ?: (110 * scale).toInt()) / scale
                    WidgetSizes(Pair(w, h), Pair(w, h))
                }
            }
            val portrait = sizes.portrait
            var views = buildViews(context, portrait.first, portrait.second, data, prefs, layoutDirection)
            val landscape = sizes.landscape
            if (landscape != portrait) {
                // The two-argument constructor takes the landscape views first and the portrait
                // views second, and the system picks one by orientation.
                views = RemoteViews(
                    buildViews(context, landscape.first, landscape.second, data, prefs, layoutDirection),
                    views,
                )
            }
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        // Arm the exact alarm for the next selection change.
        scheduleNextUpdate(context, prefs)

        WidgetRefresher.schedule(context)
    }

    companion object {
        private const val WIDGET_DOSE_LEAD_MS = 86_400_000L
        /**
         * Must equal the id the font-watch job is scheduled under, or onDisabled cancels nothing.
         */
        private const val FONT_WATCH_JOB_ID = 1296385097

        /** Builds the widget for one rendered size (dp), scaling fonts and hiding rows until it fits. */
        private fun buildViews(
            context: Context, widthDp: Float, heightDp: Float,
            data: WidgetData, prefs: SharedPreferences, layoutDirection: Int,
        ): RemoteViews {
            val views = RemoteViews(context.packageName, R.layout.widget_mediario)
            for (id in intArrayOf(R.id.widget_root, R.id.widget_content, R.id.widget_dose_container, R.id.widget_appt_container)) {
                // The direction is set on each container as well as the root.
                views.setInt(id, "setLayoutDirection", layoutDirection)
            }
            views.setTextViewText(R.id.widget_label_next_dose, prefs.getString("label_dose", ""))

            if (data.hasDose) {
                views.setViewVisibility(R.id.widget_dose_time, View.VISIBLE)
                views.setViewVisibility(R.id.widget_dose_name, View.VISIBLE)
                views.setViewVisibility(R.id.widget_dose_qty, View.VISIBLE)
                views.setTextViewText(R.id.widget_dose_time, data.doseTime)
                views.setTextViewText(R.id.widget_dose_name, data.doseName)
                views.setTextViewText(R.id.widget_dose_qty, data.doseQty)
            } else {
                views.setTextViewText(R.id.widget_dose_time, prefs.getString("dose_empty", ""))
                views.setViewVisibility(R.id.widget_dose_name, View.GONE)
                views.setViewVisibility(R.id.widget_dose_qty, View.GONE)
            }

            // View.INVISIBLE keeps the appointment column's space reserved when none is upcoming.
            views.setViewVisibility(R.id.widget_appt_container, if (data.hasAppt) View.VISIBLE else View.INVISIBLE)
            if (data.hasAppt) {
                views.setTextViewText(R.id.widget_label_next_appt, prefs.getString("label_appt", ""))
                views.setTextViewText(R.id.widget_appt_when, data.apptWhen)
                views.setTextViewText(R.id.widget_appt_specialty, data.apptSpecialty)
            }

            views.setTextViewText(R.id.widget_emergency_button, prefs.getString("label_emergency", ""))

            // Inner area = size minus 24 dp padding; the two sections share the width.
            val displayMetrics = context.resources.displayMetrics
            val density = displayMetrics.density
            val innerWidthDp = widthDp - 24f
            val innerHeightDp = heightDp - 24f
            val sectionWidthDp = innerWidthDp / 2

            val doseMainText = if (data.hasDose) data.doseTime else (prefs.getString("dose_empty", "") ?: "")
            val labelDoseText = prefs.getString("label_dose", "") ?: ""
            val labelApptText = prefs.getString("label_appt", "") ?: ""
            val labelEmergencyText = prefs.getString("label_emergency", "") ?: ""

            // Tiers per scale step: labels + details, then details only, then neither; the font
            // scale drops by 0.05 when no tier fits.
            val minFontScale = 0.30f
            var scale = 1f
            var showLabels = true
            var showDetails = true
            // Scale steps 1.0, 0.95, … and the loop stops once scale is no longer above 0.30. If
            // no tier ever fits, the loop ends on the last tier (no labels, no details).
            outer@ while (scale > minFontScale) {
                for ((labelsTier, detailsTier) in arrayOf(Pair(true, true), Pair(false, true), Pair(false, false))) {
                    showLabels = labelsTier
                    showDetails = detailsTier
                    // The button text is laid out 8 dp inside each side. A null height means a
                    // word is too wide, so the next tier is tried.
                    val emergencyH = fitTextHeight(density, labelEmergencyText, spToDp(displayMetrics, density, 14f) * scale, true, innerWidthDp - 2 * 8) ?: continue
                    // Example: heightDp 150 gives an inner height of 126. With an emergency button
                    // 20 dp high, the sections get 126 - 20 - 16 - 6 = 84 dp.
                    val available = innerHeightDp - emergencyH - 16f - 6f
                    var doseH = fitTextHeight(density, doseMainText, spToDp(displayMetrics, density, 18f) * scale, true, sectionWidthDp) ?: continue
                    // Labels never reject a tier: words may overflow and a null height counts as
                    // 0.
                    if (showLabels) doseH += fitTextHeight(density, labelDoseText, spToDp(displayMetrics, density, 11f) * scale, true, sectionWidthDp, wordsMustFit = false) ?: 0f
                    if (data.hasDose) {
                        if (showDetails) doseH += fitTextHeight(density, data.doseName, spToDp(displayMetrics, density, 13f) * scale, false, sectionWidthDp, maxLines = 1, ellipsize = true) ?: 0f
                        // The quantity must fit its words, or the tier is rejected even when it is
                        // later hidden.
                        doseH += fitTextHeight(density, data.doseQty, spToDp(displayMetrics, density, 12f) * scale, false, sectionWidthDp) ?: continue
                    }
                    if (doseH > available) continue
                    if (data.hasAppt) {
                        var apptH = fitTextHeight(density, data.apptWhen, spToDp(displayMetrics, density, 14f) * scale, false, sectionWidthDp) ?: continue
                        if (showLabels) apptH += fitTextHeight(density, labelApptText, spToDp(displayMetrics, density, 11f) * scale, true, sectionWidthDp, wordsMustFit = false) ?: 0f
                        if (showDetails) apptH += fitTextHeight(density, data.apptSpecialty, spToDp(displayMetrics, density, 12f) * scale, false, sectionWidthDp, maxLines = 1, ellipsize = true) ?: 0f
                        if (apptH > available) continue
                    }
                    break@outer
                }
                scale -= 0.05f
            }
            // Float steps of 0.05 can leave scale just under 0.30, so it is pinned there.
            if (scale < minFontScale) scale = minFontScale

            val labelVisibility = if (showLabels) View.VISIBLE else View.GONE
            views.setViewVisibility(R.id.widget_label_next_dose, labelVisibility)
            views.setViewVisibility(R.id.widget_label_next_appt, labelVisibility)
            if (data.hasDose) views.setViewVisibility(R.id.widget_dose_name, if (showDetails) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.widget_appt_specialty, if (showDetails) View.VISIBLE else View.GONE)
            views.setTextViewTextSize(R.id.widget_label_next_dose, TypedValue.COMPLEX_UNIT_DIP, spToDp(displayMetrics, density, 11f) * scale)
            views.setTextViewTextSize(R.id.widget_label_next_appt, TypedValue.COMPLEX_UNIT_DIP, spToDp(displayMetrics, density, 11f) * scale)
            views.setTextViewTextSize(R.id.widget_dose_time, TypedValue.COMPLEX_UNIT_DIP, spToDp(displayMetrics, density, 18f) * scale)
            views.setTextViewTextSize(R.id.widget_dose_name, TypedValue.COMPLEX_UNIT_DIP, spToDp(displayMetrics, density, 13f) * scale)
            views.setTextViewTextSize(R.id.widget_dose_qty, TypedValue.COMPLEX_UNIT_DIP, spToDp(displayMetrics, density, 12f) * scale)
            views.setTextViewTextSize(R.id.widget_appt_when, TypedValue.COMPLEX_UNIT_DIP, spToDp(displayMetrics, density, 14f) * scale)
            views.setTextViewTextSize(R.id.widget_appt_specialty, TypedValue.COMPLEX_UNIT_DIP, spToDp(displayMetrics, density, 12f) * scale)
            views.setTextViewTextSize(R.id.widget_emergency_button, TypedValue.COMPLEX_UNIT_DIP, spToDp(displayMetrics, density, 14f) * scale)

            // If the dose name doesn't fit on one line, show the short form and keep the quantity row.
            val doseFit = if (!showDetails) TextFit.HIDDEN else {
                val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
                // Text size is in px, so dp times density. The name is measured at the same 13 sp
                // times scale it is drawn at.
                paint.textSize = spToDp(displayMetrics, density, 13f) * scale * density
                if (paint.measureText(data.doseName) <= density * sectionWidthDp) TextFit.ALL else TextFit.FIRST
            }
            if (data.hasDose && data.doseFirst.isNotEmpty()) {
                // With a short form available, ALL shows the full name and hides the quantity.
                // FIRST shows the short form and keeps the quantity. HIDDEN sets the short form
                // but leaves the quantity GONE.
                views.setTextViewText(R.id.widget_dose_name, if (doseFit != TextFit.ALL) data.doseFirst else data.doseName)
                views.setViewVisibility(R.id.widget_dose_qty, if (doseFit == TextFit.FIRST) View.VISIBLE else View.GONE)
            }
            views.setOnClickPendingIntent(R.id.widget_dose_container,
                k_2.a(context, Uri.parse("mediario://dose?homeWidget")))
            views.setOnClickPendingIntent(R.id.widget_appt_container,
                k_2.a(context, Uri.parse("mediario://appointment?homeWidget")))
            views.setOnClickPendingIntent(R.id.widget_emergency_button,
                k_2.a(context, Uri.parse("mediario://emergency?homeWidget")))
            return views
        }

        /**
         * Height in dp of [text] laid out at [fontDp] within [widthDp], or null when a word is wider
         * than the width and [wordsMustFit] is set. Empty text measures 0.
         */
        private fun fitTextHeight(
            density: Float, text: String, fontDp: Float, bold: Boolean, widthDp: Float,
            maxLines: Int = Int.MAX_VALUE, ellipsize: Boolean = false, wordsMustFit: Boolean = !ellipsize,
        ): Float? {
            if (text.isEmpty()) return 0f
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
            paint.textSize = fontDp * density
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // This keeps the layout width at least 1 px when the inner width comes out zero or
            // negative (widthDp at or below 24).
            val widthPx = (widthDp * density).toInt().coerceAtLeast(1)
            if (wordsMustFit) {
                // Words are split on spaces only. A single word wider than the width rejects the
                // tier.
                for (word in text.split(' ')) {
                    if (paint.measureText(word) > widthPx) return null
                }
            }
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, widthPx)
                .setIncludePad(true)
                .setMaxLines(maxLines)
                .setEllipsize(if (ellipsize) TextUtils.TruncateAt.END else null)
                .setEllipsizedWidth(widthPx)
                .build()
            // Only the first maxLines lines count toward the height.
            return (if (layout.lineCount > maxLines) layout.getLineTop(maxLines) else layout.height) / density
        }

        /** Converts [sp] to dp for the current font scale. */
        private fun spToDp(metrics: DisplayMetrics, density: Float, sp: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics) / density

        /** The value of the last `[fromMillis, value]` entry that has started by [now], else [fallback]. */
        private fun valueAtTime(now: Long, byDayJson: String?, fallback: String): String {
            if (byDayJson != null) {
                try {
                    val array = JSONArray(byDayJson)
                    var value: String? = null
                    for (i in 0 until array.length()) {
                        val entry = array.getJSONArray(i)
                        // The last entry whose start is <= now wins, so entries are expected in
                        // ascending order. Example: for [[100,"A"],[200,"B"]], now=150 gives "A",
                        // now=250 gives "B", and now=50 gives the fallback.
                        if (entry.getLong(0) <= now) value = entry.getString(1)
                    }
                    // If any entry fails to parse, the exception lands below and the fallback is
                    // returned even when an earlier entry matched.
                    if (value != null) return value
                } catch (e: Exception) {
                }
            }
            return fallback
        }

        /**
         * Finds the nearest future change point (a dose window opening or closing, an appointment
         * passing, a by-day value switching) and arms an exact alarm that re-runs [onUpdate] then.
         */
        private fun scheduleNextUpdate(context: Context, prefs: SharedPreferences) {
            val now = System.currentTimeMillis()
            var earliest = Long.MAX_VALUE

            fun recordEarliestTrigger(at: Long) {
                // Only strictly future points count. If none exists, earliest stays Long.MAX_VALUE
                // and no alarm is armed.
                if (at > now && at < earliest) earliest = at
            }

            fun recordTriggersFromDays(byDay: JSONArray?) {
                if (byDay == null) return
                for (i in 0 until byDay.length()) {
                    val entry = byDay.optJSONArray(i)
                    if (entry != null) recordEarliestTrigger(entry.getLong(0))
                }
            }

            try {
                // A missing key reads as "[]" and adds no trigger.
                val array = JSONArray(prefs.getString("upcoming_doses_json", "[]") ?: "[]")
                for (i in 0 until array.length()) {
                    val dose = array.getJSONObject(i)
                    val at = dose.getLong("at")
                    // The selection keeps a row while until >= now, so a refresh at exactly until
                    // would still show it. Firing 1 s later makes sure the row has dropped out.
                    if (dose.has("until")) recordEarliestTrigger(dose.getLong("until") + 1000)
                    recordEarliestTrigger(at - WIDGET_DOSE_LEAD_MS)
                    recordTriggersFromDays(dose.optJSONArray("by_day"))
                }
            } catch (e: Exception) {
            }
            try {
                val array = JSONArray(prefs.getString("upcoming_appts_json", "[]") ?: "[]")
                for (i in 0 until array.length()) {
                    val appt = array.getJSONObject(i)
                    recordEarliestTrigger(appt.getLong("at"))
                    recordTriggersFromDays(appt.optJSONArray("by_day"))
                }
            } catch (e: Exception) {
            }

            // Flat-pref day tables are always scanned as well.
            for (key in arrayOf("dose_time_by_day", "appt_when_by_day")) {
                try {
                    recordTriggersFromDays(JSONArray(prefs.getString(key, "[]") ?: "[]"))
                } catch (e: Exception) {
                }
            }

            if (earliest != Long.MAX_VALUE) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val ids = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, MediarioWidgetProvider::class.java))
                val alarmIntent = Intent(context, MediarioWidgetProvider::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    // The ids are read at arming time, so the stock update dispatch redraws every
                    // widget that exists now.
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                }
                // The fixed request code 7001 with FLAG_UPDATE_CURRENT makes every call reuse one
                // PendingIntent, so a new alarm replaces the previous one instead of adding
                // another.
                val pending = PendingIntent.getBroadcast(
                    context, 7001, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                try {
                    // This call can throw SecurityException when exact alarms are not allowed. The
                    // inexact alarm set instead may fire later than earliest.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, earliest, pending)
                } catch (e: SecurityException) {
                    // Exact alarms not permitted: fall back to an inexact one.
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, earliest, pending)
                }
            }
        }
    }
}
