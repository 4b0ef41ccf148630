/*
 * Robolectric tests that feed the widget provider JSON schedule payloads through the home_widget
 * preferences, then read back the rendered views, the scheduled refresh alarm and the active
 * notifications. Each test stores a payload, creates a widget through the shadow AppWidgetManager
 * so the provider draws it, optionally resizes it, and then looks up views by resource id. Fixture
 * times are hour-based offsets from a single clock reading taken per test instance, so which
 * classes lie before or after now is fixed.
 */
package com.jallano.inchschedule

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import es.antonborri.home_widget.HomeWidgetPlugin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * One hour in milliseconds; DAY is 24 of them, and every fixture time is a multiple or a half of
 * H.
 */
private const val H = 3_600_000L
private const val DAY = 24 * H

@RunWith(RobolectricTestRunner::class)
class InchWidgetProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)
    private val host = shadowOf(manager)
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * Read once per test instance; each startMs in the fixtures is an offset from it, so cls(H,
     * "B") starts at now + 3,600,000.
     */
    private val now = System.currentTimeMillis()

    /**
     * Period, time and room come from the name, so cls(H, "B") gives PB, TB and R; a null room,
     * like any null put into a JSONObject, leaves the key out.
     */
    private fun cls(at: Long, name: String, room: String? = "R") =
        JSONObject().put("startMs", now + at).put("name", name).put("period", "P$name").put("time", "T$name").put("room", room)

    /**
     * Day n starts an hour before now plus n days, so day 0 covers now and day 1 begins 23 hours
     * ahead; null free texts are left out of the object.
     */
    private fun day(offset: Int, vararg classes: JSONObject, free: String? = null, freeSub: String? = null) =
        JSONObject().put("startMs", now - H + offset * DAY).put("header", "H$offset").put("shortLabel", "S$offset")
            .put("dateLabel", "D$offset").put("freeTitle", free).put("freeSubtitle", freeSub).put("classes", JSONArray(classes.toList()))

    private fun payload(vararg days: JSONObject) = JSONObject().put("days", JSONArray(days.toList())).put(
        "strings",
        JSONObject().put("staleTitle", "stale").put("staleSubtitle", "old").put("noUpcoming", "none").put("tomorrow", "tmr").put("nextLabel", "Next"),
    ).toString()

    /**
     * A began half an hour ago, so B at now + H is the next class; C has no room, and C to F are
     * the four classes left for the rows.
     */
    private val today = payload(day(0, cls(-H / 2, "A"), cls(H, "B"), cls(2 * H, "C", null), cls(3 * H, "D"), cls(4 * H, "E"), cls(5 * H, "F")))

    /**
     * Writes to the same preferences that the stub's getData returns; a null raw removes the key,
     * and commit finishes the write before the widget reads it.
     */
    private fun store(raw: String?) = HomeWidgetPlugin.getData(context).edit().putString("inch_widget_payload", raw).commit()

    /**
     * Creating the widget makes the host run the provider's update; a height is then delivered as
     * a minimum-height option change, as a resize would be.
     */
    private fun show(raw: String?, height: Int? = null): Int {
        store(raw)
        val id = host.createWidget(InchWidgetProvider::class.java, R.layout.widget)
        if (height != null) {
            val options = Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height) }
            host.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(context, manager, id, options)
        }
        return id
    }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun Int.text(id: Int) = host.getViewFor(this).text(id)
    private fun Int.shows(id: Int) = host.getViewFor(this).findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun Int.rows() = host.getViewFor(this).findViewById<ViewGroup>(R.id.rows)!!.let { rows ->
        (0 until rows.childCount).map { rows.getChildAt(it).text(R.id.rowTitle) + "|" + rows.getChildAt(it).text(R.id.rowMeta) }
    }

    @Test
    fun showsNextClassOfToday() {
        val id = show(today)
        assertEquals(listOf("H0", "B", "PB · TB · R"), listOf(id.text(R.id.header), id.text(R.id.title), id.text(R.id.subtitle)))
        assertEquals(true, id.shows(R.id.titleDot))
        // The default size fits one row, and C's meta has no room part because its room key is
        // absent.
        assertEquals(listOf("C|PC TC"), id.rows())
    }

    @Test
    fun resizeShowsRowsForHeight() {
        assertEquals(listOf("C|PC TC", "D|PD TD"), show(today, 160).rows())
    }

    @Test
    fun rowCapacityFollowsHeight() {
        // Four classes follow B, so getting three rows at 300 shows that height, not data, sets
        // the limit; at 50 the whole rows container is hidden.
        assertEquals(false, show(today, 50).shows(R.id.rowsContainer))
        assertEquals(3, show(today, 300).rows().size)
    }

    @Test
    fun alarmAtBoundaryRedrawsFromNewPayload() {
        val id = show(today)
        val alarm = alarms.peekNextScheduledAlarm()!!
        // The refresh is an exact wall-clock wakeup at B's start, when the next class changes.
        assertEquals(listOf(AlarmManager.RTC_WAKEUP.toLong(), now + H), listOf(alarm.type.toLong(), alarm.triggerAtTime))
        // An empty payload has no day covering now, so the redraw must show the stale text.
        store(payload())
        alarm.operation!!.send()
        // The alarm's broadcast reaches the provider only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("stale", id.text(R.id.title))
    }

    @Test
    fun disablingLeavesNoAlarm() {
        val id = show(today)
        host.getAppWidgetProviderFor(id).onDisabled(context)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun updateCancelsOnlyOwnPassedCountdowns() {
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun post(id: Int, channel: String, at: Long, countdown: Boolean = true) = notifications.notify(
            id,
            Notification.Builder(context, channel).setSmallIcon(android.R.drawable.ic_dialog_info).setWhen(at)
                .setUsesChronometer(countdown).setChronometerCountDown(countdown).build(),
        )
        // Only id 1 must be cancelled: it is on the reminder channel, counts down and has a when
        // already passed; 2 lies ahead, 3 is on another channel, 4 has no countdown, and 5, with a
        // when of 0, must stay too.
        post(1, "inch_class_reminders", now - H)
        post(2, "inch_class_reminders", now + H)
        post(3, "other", now - H)
        post(4, "inch_class_reminders", now - H, countdown = false)
        post(5, "inch_class_reminders", 0)
        show(today)
        assertEquals(listOf(2, 3, 4, 5), notifications.activeNotifications.map { it.id }.sorted())
    }

    @Test
    fun tapOpensLauncherActivity() {
        host.getViewFor(show(today)).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun laterDayNamesTheNextClass() {
        // Offset 1 uses the tomorrow string, 3 the short label and 7 the date label; only for
        // offset 1 does today carry a free title, so the others fall back to noUpcoming.
        for ((offset, label) in listOf(1 to "tmr", 3 to "S3", 7 to "D7")) {
            val days = (0 until offset).map { day(it, free = "free".takeIf { offset == 1 }) } + day(offset, cls(offset * DAY, "X"))
            val id = show(payload(*days.toTypedArray()))
            assertEquals(listOf(if (offset == 1) "free" else "none", "Next · $label TX · X"), listOf(id.text(R.id.title), id.text(R.id.subtitle)))
            // Whichever day holds X, the refresh is set for the start of day 1, 23 hours ahead.
            assertEquals(now - H + DAY, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        }
    }

    @Test
    fun nothingLeftShowsFreeText() {
        val id = show(payload(day(0, cls(-H / 2, "A"), free = "free", freeSub = "rest")))
        assertEquals(listOf("free", "rest"), listOf(id.text(R.id.title), id.text(R.id.subtitle)))
        // Without freeSubtitle the subtitle view is hidden rather than shown empty.
        assertEquals(false, show(payload(day(0, free = "free"))).shows(R.id.subtitle))
    }

    @Test
    fun staleWhenNoDayCoversNow() {
        // Day -2 starts 49 hours ago and no day follows it, so no day covers now and no refresh
        // alarm is set.
        val id = show(payload(day(-2, cls(-2 * DAY, "A"))))
        assertEquals(listOf("stale", "old"), listOf(id.text(R.id.title), id.text(R.id.subtitle)))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun dayEndsWhereTheNextStarts() {
        // Day 0 started 24.5 hours ago yet stays current because day 1 starts only in half an
        // hour, so a day ends where the next one starts, and the refresh lands on that start.
        val long = show(payload(day(0).put("startMs", now - 24 * H - H / 2), day(1).put("startMs", now + H / 2)))
        assertEquals(listOf("H0", now + H / 2), listOf(long.text(R.id.header), alarms.peekNextScheduledAlarm()!!.triggerAtTime))
        // Day 1 started half an hour ago, so it is shown even though day 0 is only 23.5 hours old.
        assertEquals("H1", show(payload(day(0).put("startMs", now - 23 * H - H / 2), day(1).put("startMs", now - H / 2))).text(R.id.header))
    }

    @Test
    fun missingOrBrokenPayloadShowsPlaceholder() {
        // An absent key and unparseable text both give the same placeholder: an empty header with
        // the app name as title.
        for (raw in listOf(null, "{not json")) {
            val id = show(raw)
            assertEquals(listOf("", "Inch · 方寸"), listOf(id.text(R.id.header), id.text(R.id.title)))
        }
    }

    @Test
    fun emptyOrAbsentRoomLeftOutOfMeta() {
        // An empty room is treated like a missing key, leaving only period and time.
        for (room in listOf("", null)) {
            assertEquals("PB · TB", show(payload(day(0, cls(H, "B", room)))).text(R.id.subtitle))
        }
    }
}
