/*
 * Runs the widget provider under Robolectric at a fixed clock and checks what placed widgets show,
 * when they redraw and what they arm. Each test writes the preferences with prefs, places widgets
 * through the shadow AppWidgetManager, and reads the drawn views back by id. Broadcasts reach the
 * provider on the main looper, so tests that send one call idle before asserting. Row times are
 * offsets from now, so each chosen row and alarm time follows from those offsets.
 */
package com.lanbetia.mediario

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.SizeF
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager

/** Drives the widget as Android does: placed through the AppWidgetManager, then by broadcasts, its alarm and its job. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.lanbetia.mediario"]) // puts the provider's clock on Robolectric's
class MediarioWidgetProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val appWidgetManager = AppWidgetManager.getInstance(context)
    private val manager = shadowOf(appWidgetManager)
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val jobs = context.getSystemService(JobScheduler::class.java)!!
    /**
     * A fixed epoch-millisecond instant; every time in the JSON below is an offset from it, so
     * results don't depend on the real date.
     */
    private val now = 1_800_000_000_000L
    private val hour = 3_600_000L
    private val day = 24 * hour
    /**
     * Repeats WidgetRefresher's private JOB_ID, so the two must change together.
     */
    private val fontWatchJobId = 1296385097

    @Before fun setClock() {
        SystemClock.setCurrentTimeMillis(now)
    }

    /**
     * Clears the file, writes only the given keys as strings, and commits synchronously, so the
     * provider's next draw sees exactly these values; flags such as dose_present are the string
     * "true".
     */
    private fun prefs(vararg values: Pair<String, String>) =
        context.getSharedPreferences("HomeWidgetPreferences", 0).edit().clear()
            .apply { values.forEach { (k, v) -> putString(k, v) } }.commit()

    /**
     * Placing draws the widget at once: the tests read its views straight after, with no idle.
     */
    private fun place() = manager.createWidget(MediarioWidgetProvider::class.java, R.layout.widget_mediario)
    /**
     * getViewFor gives the view the widget's RemoteViews were applied to; !! fails the test when
     * the id is not in it.
     */
    private fun view(id: Int, viewId: Int) = manager.getViewFor(id).findViewById<View>(viewId)!!
    private fun text(id: Int, viewId: Int) = (view(id, viewId) as TextView).text.toString()
    private fun visibility(id: Int, viewId: Int) = view(id, viewId).visibility
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun sizes(vararg dp: Pair<Float, Float>) = Bundle().apply {
        putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, ArrayList(dp.map { SizeF(it.first, it.second) }))
    }
    private fun rotateToLandscape(vararg ids: Int) {
        // The qualifier changes before the views are rebuilt, so the rebuild picks the landscape
        // size.
        RuntimeEnvironment.setQualifiers("+land")
        ids.forEach { manager.reconstructWidgetViewAsIfPhoneWasRotated(it) }
    }

    /** Places a widget on rows that select nothing: no dose due, and no appointment ahead. */
    private fun assertNothingSelected(doses: String, appts: String) {
        // dose_empty is what the time field shows when no dose row is chosen.
        prefs("upcoming_doses_json" to doses, "upcoming_appts_json" to appts, "dose_empty" to "No dose")
        val id = place()
        assertEquals("No dose", text(id, R.id.widget_dose_time))
        assertEquals(View.GONE, visibility(id, R.id.widget_dose_name))
        assertEquals(View.GONE, visibility(id, R.id.widget_dose_qty))
        // INVISIBLE, not GONE: the appointment block keeps its space while empty.
        assertEquals(View.INVISIBLE, visibility(id, R.id.widget_appt_container))
    }

    @Test fun showsDueDoseAndNextAppointment() {
        prefs(
            "upcoming_doses_json" to """[{"at":${now - hour},"until":${now + hour},"time":"08:00","name":"Ibuprofen","qty":"1 pill",
                "by_day":[[${now - 2 * hour},"Today 08:00"],[${now + hour},"Tomorrow"]]}]""",
            "upcoming_appts_json" to """[{"at":${now - hour},"when":"Past"},{"at":${now + 48 * hour},"when":"Fri 10:00","specialty":"Cardiology"}]""",
            "label_dose" to "Dose", "label_appt" to "Appointment", "label_emergency" to "SOS",
        )
        val id = place()
        // The row from now - hour to now + hour holds now; of its by_day entries, now - 2h has
        // started and now + 1h has not, so the started entry's text replaces time.
        assertEquals("Today 08:00", text(id, R.id.widget_dose_time))
        assertEquals("Ibuprofen", text(id, R.id.widget_dose_name))
        assertEquals("1 pill", text(id, R.id.widget_dose_qty))
        // The row at now - hour is past, so the next row, two days ahead, is shown.
        assertEquals("Fri 10:00", text(id, R.id.widget_appt_when))
        assertEquals("Cardiology", text(id, R.id.widget_appt_specialty))
        assertEquals("Dose", text(id, R.id.widget_label_next_dose))
        assertEquals("Appointment", text(id, R.id.widget_label_next_appt))
        assertEquals("SOS", text(id, R.id.widget_emergency_button))

        // The dose starts 25 hours ahead, beyond the one-day look-ahead, and the only appointment
        // is past.
        assertNothingSelected("""[{"at":${now + day + hour},"until":${now + 2 * day}}]""", """[{"at":${now - hour}}]""")
    }

    @Test fun flatKeysWhenOneJsonKeyIsMissing() {
        prefs(
            "upcoming_doses_json" to """[{"at":$now,"until":${now + hour},"time":"from json"}]""",
            "dose_present" to "true", "dose_time" to "09:00", "dose_time_by_day" to """[[${now - hour},"Today 09:00"]]""",
            "dose_name" to "Flat", "dose_qty" to "2", "appt_present" to "true", "appt_when" to "Mon",
            "appt_when_by_day" to """[[${now + hour},"Later"]]""", "appt_specialty" to "Dentist",
        )
        val id = place()
        // upcoming_appts_json is missing, so both blocks come from the flat keys and the dose
        // JSON's "from json" is not shown.
        assertEquals("Today 09:00", text(id, R.id.widget_dose_time))
        assertEquals("Flat", text(id, R.id.widget_dose_name))
        assertEquals("2", text(id, R.id.widget_dose_qty))
        // The one appt_when_by_day entry is an hour ahead and not started, so the plain appt_when
        // shows.
        assertEquals("Mon", text(id, R.id.widget_appt_when))
        assertEquals("Dentist", text(id, R.id.widget_appt_specialty))
    }

    @Test fun fitsPortraitAndLandscapeSizes() {
        prefs(
            "upcoming_doses_json" to """[{"at":$now,"until":${now + hour},"time":"08:00","name":"Acetylsalicylic acid","first":"Aspirin","qty":"1 pill"}]""",
            "upcoming_appts_json" to """[{"at":${now + hour},"when":"10:00","specialty":"Cardiology"}]""",
            "label_dose" to "Dose", "label_appt" to "Appointment", "label_emergency" to "SOS", "is_rtl" to "true",
        )
        val listed = place()
        appWidgetManager.updateAppWidgetOptions(listed, sizes(200f to 300f, 400f to 90f))
        val minMax = place()
        // The same two sizes as bounds: Android reads portrait as min width by max height and
        // landscape as max width by min height, giving 200x300 and 400x90 again.
        appWidgetManager.updateAppWidgetOptions(minMax, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 90)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300)
        })
        for (id in intArrayOf(listed, minMax)) {
            // is_rtl set to "true" turns the whole widget right to left.
            assertEquals(View.LAYOUT_DIRECTION_RTL, view(id, R.id.widget_root).layoutDirection)
            assertEquals(View.VISIBLE, visibility(id, R.id.widget_label_next_dose))
            assertEquals(18f, (view(id, R.id.widget_dose_time) as TextView).textSize)
            // The full name is wider than a 88 dp column: the short form, with the quantity.
            assertEquals("Aspirin", text(id, R.id.widget_dose_name))
            assertEquals(View.VISIBLE, visibility(id, R.id.widget_dose_qty))
        }
        rotateToLandscape(listed, minMax)
        for (id in intArrayOf(listed, minMax)) {
            // The 90 dp landscape height hides the label and the dose name, and shrinks the time
            // below its portrait 18.
            assertEquals(View.GONE, visibility(id, R.id.widget_label_next_dose))
            assertEquals(View.GONE, visibility(id, R.id.widget_dose_name))
            assertTrue((view(id, R.id.widget_dose_time) as TextView).textSize < 18f)
        }
    }

    @Test fun resizeRedrawsThatWidgetOnly() {
        prefs("label_emergency" to "old")
        val resized = place()
        val other = place()
        prefs("label_emergency" to "new")
        // Only an options change: the other widget keeps the label drawn before the preferences
        // changed.
        appWidgetManager.updateAppWidgetOptions(resized, sizes(300f to 200f))
        assertEquals("new", text(resized, R.id.widget_emergency_button))
        assertEquals("old", text(other, R.id.widget_emergency_button))
    }

    @Test fun clockBroadcastsRedrawEveryWidget() {
        prefs()
        val ids = listOf(place(), place())
        for (action in listOf(Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Writing each action's own name shows which broadcast failed to redraw when an
            // assertion fails.
            prefs("label_emergency" to action)
            context.sendBroadcast(Intent(action))
            idle()
            ids.forEach { assertEquals(action, text(it, R.id.widget_emergency_button)) }
        }
    }

    @Test fun withNoWidgetPlacedNothingIsArmed() {
        // An appointment an hour ahead would arm an alarm if any widget were placed.
        prefs("upcoming_doses_json" to "[]", "upcoming_appts_json" to """[{"at":${now + hour}}]""")
        context.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        idle()
        // With no widget ids, a time change schedules neither the alarm nor the font job.
        assertNull(alarms.peekNextScheduledAlarm())
        assertNull(jobs.getPendingJob(fontWatchJobId))
    }

    @Test fun alarmAtTheEarliestFutureChangeRedraws() {
        // Each case pairs preferences with the expected trigger time. A dose alarms 1000 ms after
        // its until, or when its start comes within a day; an appointment at its own time; by_day
        // entries at their first future timestamp; the earliest of all wins.
        val cases = listOf(
            // Every point in the past: no alarm.
            arrayOf("upcoming_doses_json" to """[{"at":${now - hour},"until":${now - 1000}}]""") to null,
            arrayOf("upcoming_doses_json" to """[{"at":${now - hour},"until":${now + hour}}]""") to now + hour + 1000,
            arrayOf("upcoming_doses_json" to """[{"at":${now + day + hour},"until":${now + 2 * day}}]""") to now + hour,
            arrayOf("upcoming_appts_json" to """[{"at":${now + 2 * hour}}]""") to now + 2 * hour,
            arrayOf("upcoming_doses_json" to """[{"at":${now - hour},"until":${now + day},"by_day":[[${now - hour},"a"],[${now + 3 * hour},"b"]]}]""") to now + 3 * hour,
            arrayOf("upcoming_appts_json" to """[{"at":${now + day},"by_day":[[${now + 4 * hour},"b"]]}]""") to now + 4 * hour,
            arrayOf("dose_time_by_day" to """[[${now + 5 * hour},"b"]]""", "appt_when_by_day" to """[[${now + 6 * hour},"b"]]""") to now + 5 * hour,
            arrayOf("appt_when_by_day" to """[[${now + 6 * hour},"b"]]""") to now + 6 * hour,
        )
        // Holds the last widget placed, the one the final alarm must redraw.
        var id = 0
        for ((values, expected) in cases) {
            prefs(*values)
            id = place()
            assertEquals(expected, alarms.peekNextScheduledAlarm()?.triggerAtMs)
        }
        // single: each placement re-arms by replacing the alarm, not adding one, so only the last
        // case's now + 6h alarm remains.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        prefs("label_emergency" to "redrawn")
        // Firing delivers the alarm's broadcast; idle lets the provider redraw.
        alarms.fireAlarm(alarm)
        idle()
        assertEquals("redrawn", text(id, R.id.widget_emergency_button))
    }

    @Test @Config(shadows = [RefusingExactAlarms::class])
    fun inexactAlarmWhereExactAlarmsAreRefused() {
        prefs("upcoming_appts_json" to """[{"at":${now + hour}}]""")
        // The exact request throws, so the provider falls back to an inexact alarm at the same
        // time.
        place()
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(now + hour, alarm.triggerAtMs)
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.windowLengthMs)
    }

    @Test fun tapsOpenDeepLinks() {
        prefs("upcoming_doses_json" to "[]", "upcoming_appts_json" to """[{"at":${now + hour},"when":"x"}]""")
        val id = place()
        for ((viewId, link) in listOf(
            R.id.widget_dose_container to "mediario://dose?homeWidget",
            R.id.widget_appt_container to "mediario://appointment?homeWidget",
            R.id.widget_emergency_button to "mediario://emergency?homeWidget",
        )) {
            // performClick sends the view's PendingIntent, and Robolectric records the activity it
            // starts.
            view(id, viewId).performClick()
            val opened = shadowOf(context).nextStartedActivity
            assertEquals(link, opened.dataString)
            assertEquals(context.packageName, opened.`package`)
        }
    }

    @Test fun fontWatchJobRedrawsAndEndsWithTheLastWidget() {
        prefs("label_emergency" to "old")
        val id = place()
        // Placing the first widget schedules the font-scale job.
        val job = jobs.getPendingJob(fontWatchJobId)!!
        assertEquals(Settings.System.getUriFor(Settings.System.FONT_SCALE), job.triggerContentUris!!.single().uri)
        prefs("label_emergency" to "new")
        // Calls onStartJob directly, as the system does when the font scale changes.
        Robolectric.setupService(WidgetRefresher::class.java).onStartJob(null)
        idle()
        assertEquals("new", text(id, R.id.widget_emergency_button))
        // ACTION_APPWIDGET_DISABLED, sent when the last widget goes, must cancel the job.
        context.sendBroadcast(Intent(context, MediarioWidgetProvider::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        idle()
        assertNull(jobs.getPendingJob(fontWatchJobId))
    }

    @Test fun doseWindowAndAppointmentTakeTheFirstMatchingRow() {
        prefs(
            "upcoming_doses_json" to """[{"at":$now,"name":"no until"},{"at":${now - hour},"until":${now - 1},"name":"ended"},
                {"at":${now + day + 1},"until":${now + 2 * day},"name":"too early"},{"at":${now + day},"until":$now,"name":"due"},
                {"at":$now,"until":${now + hour},"name":"later row"}]""",
            "upcoming_appts_json" to """[{"at":$now,"when":"now"},{"at":${now + 2 * hour},"when":"second"},{"at":${now + hour},"when":"earlier"}]""",
        )
        val id = place()
        // Rows are checked in list order: one without until, one ended before now and one starting
        // more than a day ahead are skipped; "due" starts exactly a day ahead and ends exactly at
        // now, so both bounds are inclusive, and it wins over the later matching row.
        assertEquals("due", text(id, R.id.widget_dose_name))
        // The appointment at exactly now is not ahead; the first later row wins even though the
        // third is sooner.
        assertEquals("second", text(id, R.id.widget_appt_when))
    }

    @Test fun byDayFallsBackToThePlainValueAndBadJsonSelectsNothing() {
        prefs(
            "upcoming_doses_json" to """[{"at":$now,"until":${now + hour},"time":"08:00","by_day":[[${now + 1},"not yet"]]}]""",
            "upcoming_appts_json" to """[{"at":${now + hour},"when":"10:00","by_day":[[${now - hour},"started"],["x","bad"]]}]""",
        )
        val id = place()
        // The only by_day entry is one millisecond ahead, so the plain time shows.
        assertEquals("08:00", text(id, R.id.widget_dose_time))
        // One entry with a non-number timestamp makes the plain value show, though the other entry
        // has started.
        assertEquals("10:00", text(id, R.id.widget_appt_when))

        assertNothingSelected("not json", "[{]")
    }

    /** An AlarmManager that refuses exact alarms, as Android does without the permission. */
    @Implements(AlarmManager::class)
    class RefusingExactAlarms : ShadowAlarmManager() {
        /**
         * Only the exact setter is replaced; the others keep ShadowAlarmManager's recording, so
         * the fallback alarm lands in scheduledAlarms.
         */
        @Implementation
        override fun setExactAndAllowWhileIdle(type: Int, triggerAtTime: Long, operation: PendingIntent?): Unit =
            throw SecurityException("exact alarms refused")
    }
}
