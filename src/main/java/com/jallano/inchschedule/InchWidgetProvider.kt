/*
 * Turns a JSON schedule payload kept in the widget's shared preferences into a home-screen widget
 * showing the current day, the next class and later classes. Both update callbacks parse the
 * payload with parsePayload into a Content, render it with buildViews at a row count derived from
 * the widget's height, then call scheduleRefresh. scheduleRefresh sets an alarm at
 * Content.boundaryMs that broadcasts ACTION_APPWIDGET_UPDATE back to this provider, so each update
 * schedules the next one. onUpdate also cancels countdown notifications whose time has passed, and
 * onDisabled cancels the pending alarm.
 */
package com.jallano.inchschedule

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import es.antonborri.home_widget.HomeWidgetPlugin
import es.antonborri.home_widget.HomeWidgetProvider
import org.json.JSONArray
import org.json.JSONObject

class InchWidgetProvider : HomeWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences,
    ) {
        // One timestamp is read and shared by the parsing and the notification cleanup, so both
        // judge "now" alike.
        val now = System.currentTimeMillis()
        val content = parsePayload(widgetData.getString(PAYLOAD_KEY, null), now)
        appWidgetIds.forEach { widgetId ->
            appWidgetManager.updateAppWidget(widgetId, buildViews(context, content, appWidgetManager.getAppWidgetOptions(widgetId)))
        }
        // The alarm's broadcast arrives back in onUpdate, which reschedules from the new content;
        // that keeps the display moving from one boundary to the next.
        scheduleRefresh(context, content.boundaryMs)
        cancelStaleNotifications(context, now)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?,
    ) {
        // This callback gets no widgetData argument, so it reads the same preferences through
        // HomeWidgetPlugin.
        val prefs = HomeWidgetPlugin.getData(context)
        val content = parsePayload(prefs.getString(PAYLOAD_KEY, null), System.currentTimeMillis())
        appWidgetManager.updateAppWidget(
            appWidgetId,
            buildViews(context, content, newOptions ?: appWidgetManager.getAppWidgetOptions(appWidgetId)),
        )
        scheduleRefresh(context, content.boundaryMs)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // This cancel matches the scheduled alarm because it rebuilds the same component, action
        // and request code; PendingIntent matching ignores extras, so a changed id list does not
        // matter.
        am.cancel(buildUpdatePendingIntent(context))
    }

    /**
     * A later class for today; meta is "period time".
     */
    private data class Row(val name: String, val meta: String, val color: Int)

    /**
     * boundaryMs is the instant the display should next change; null leaves no refresh alarm.
     */
    private data class Content(
        val header: String,
        val title: String,
        val subtitle: String,
        val titleDotColor: Int? = null,
        val rows: List<Row> = emptyList(),
        val boundaryMs: Long? = null,
    )

    // Finds today's entry and the next upcoming class; falls back to the stale
    // text when no day covers now, or to the free-day text when nothing is left today.
    private fun parsePayload(raw: String?, now: Long): Content {
        if (raw.isNullOrBlank()) {
            return EMPTY_CONTENT
        }
        /**
         * Any missing required key or malformed JSON throws into the catch below and yields
         * EMPTY_CONTENT.
         */
        return try {
            val root = JSONObject(raw)
            val s = root.getJSONObject("strings")
            val days = root.getJSONArray("days")

            // Index of the day whose range holds now; dayEnd uses the following entry's start, so
            // days must be in ascending startMs order.
            var d0 = -1
            for (di in 0 until days.length()) {
                val start = days.getJSONObject(di).getLong("startMs")
                // A day covers the half-open range [startMs, dayEnd), so a new day's
                // start belongs only to that day.
                if (now in start until dayEnd(days, di)) {
                    d0 = di
                    break
                }
            }
            // Now is before the first day or past the last day's end; no boundary is set, so
            // scheduleRefresh cancels the alarm.
            if (d0 < 0) {
                return Content("", s.getString("staleTitle"), s.getString("staleSubtitle"))
            }

            val today = days.getJSONObject(d0)
            val header = today.getString("header")
            val todayEnd = dayEnd(days, d0)

            var nextDay = -1
            var next: JSONObject? = null
            // Takes the first class in array order with startMs strictly after now, searching
            // today and then later days, so classes are expected sorted by start within each day.
            scan@ for (di in d0 until days.length()) {
                val classes = days.getJSONObject(di).getJSONArray("classes")
                for (ci in 0 until classes.length()) {
                    val cls = classes.getJSONObject(ci)
                    if (cls.getLong("startMs") > now) {
                        nextDay = di
                        next = cls
                        break@scan
                    }
                }
            }
            // Nothing left in the payload; the refresh falls at the end of today.
            if (next == null) {
                val title = today.optString("freeTitle", s.getString("noUpcoming"))
                return Content(header, title, today.optString("freeSubtitle"), boundaryMs = todayEnd)
            }
            // The next class is on a later day; for d0 = 2, nextDay 3 gives "tomorrow", 5 gives
            // shortLabel, 10 gives dateLabel.
            if (nextDay != d0) {
                val nd = days.getJSONObject(nextDay)
                val dateText = when {
                    nextDay == d0 + 1 -> s.getString("tomorrow")
                    nextDay - d0 <= 6 -> nd.getString("shortLabel")
                    else -> nd.getString("dateLabel")
                }
                val subtitle = "${s.getString("nextLabel")} · $dateText ${next.getString("time")} · ${next.getString("name")}"
                val title = today.optString("freeTitle", s.getString("noUpcoming"))
                return Content(header, title, subtitle, boundaryMs = todayEnd)
            }

            // optString returns "" for a missing room, which becomes null and is dropped; period
            // and time are required and throw if absent.
            val meta = listOfNotNull(next.getString("period"), next.getString("time"), next.optString("room").ifEmpty { null })
                .joinToString(" · ")
            val rows = mutableListOf<Row>()
            // Rows are today's classes starting after the next one; the class in progress and
            // earlier ones are skipped.
            val later = today.getJSONArray("classes")
            for (ci in 0 until later.length()) {
                val cls = later.getJSONObject(ci)
                if (cls.getLong("startMs") <= next.getLong("startMs")) continue
                rows += Row(cls.getString("name"), "${cls.getString("period")} ${cls.getString("time")}", cls.optInt("color", DEFAULT_COLOR))
            }
            // The boundary is the next class's start, so the widget advances when that class
            // begins.
            Content(
                header,
                next.getString("name"),
                meta,
                next.optInt("color", DEFAULT_COLOR),
                rows,
                next.getLong("startMs"),
            )
        } catch (_: Exception) {
            EMPTY_CONTENT
        }
    }

    // A day ends where the next one starts, so one spanning a daylight-saving change lasts 23 or
    // 25 hours; the last day lasts DAY_MS.
    private fun dayEnd(days: JSONArray, di: Int): Long =
        if (di + 1 < days.length()) days.getJSONObject(di + 1).getLong("startMs") else days.getJSONObject(di).getLong("startMs") + DAY_MS

    private fun buildViews(context: Context, content: Content, options: Bundle): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget)
        views.setTextViewText(R.id.title, content.title)
        views.setTextViewText(R.id.header, content.header)
        views.setTextViewText(R.id.subtitle, content.subtitle)
        // An empty subtitle is hidden rather than left as a blank line.
        views.setViewVisibility(R.id.subtitle, if (content.subtitle.isEmpty()) View.GONE else View.VISIBLE)

        val dot = content.titleDotColor
        if (dot != null) {
            views.setViewVisibility(R.id.titleDot, View.VISIBLE)
            views.setInt(R.id.titleDot, "setColorFilter", dot)
        } else {
            views.setViewVisibility(R.id.titleDot, View.GONE)
        }

        // Clears the row container so it holds only the rows added below.
        views.removeAllViews(R.id.rows)
        val capacity = getRowCapacity(options)
        val shown = content.rows.take(capacity)
        // The whole rows section is hidden when the capacity is 0 or there are no later classes.
        views.setViewVisibility(R.id.rowsContainer, if (shown.isNotEmpty()) View.VISIBLE else View.GONE)
        shown.forEach { row ->
            val item = RemoteViews(context.packageName, R.layout.widget_row)
            item.setTextViewText(R.id.rowTitle, row.name)
            item.setTextViewText(R.id.rowMeta, row.meta)
            item.setInt(R.id.rowDot, "setColorFilter", row.color)
            views.addView(R.id.rows, item)
        }

        // A tap opens the app's launch activity; without a launch intent no click handler is set.
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            views.setOnClickPendingIntent(
                R.id.widgetRoot,
                PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
            )
        }
        return views
    }

    // Cancels this app's countdown reminder notifications whose time has already passed.
    private fun cancelStaleNotifications(context: Context, now: Long) {
        // Any exception here is swallowed; the widgets have already been updated by this point.
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.activeNotifications.forEach { sbn ->
                val n = sbn.notification
                // Below API 26 there are no channels, so the channel check is skipped and any
                // countdown chronometer notification qualifies.
                val foreign = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    n.channelId != CHANNEL_ID
                val ownsCountdown = n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER) &&
                    n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN)
                // Requires a set, non-future time: 0 means no time, and later times are still
                // counting down.
                if (!foreign && ownsCountdown && n.`when` in 1..now) {
                    manager.cancel(sbn.tag, sbn.id)
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun getRowCapacity(options: Bundle?): Int {
        val minHeight = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) ?: 0
        // Missing or zero height gives one row. Otherwise, for example, 180 gives (180 − 96) / 26
        // = 3, 150 gives 2, 110 gives 0, and 300 gives 7, which is clamped to 3.
        if (minHeight <= 0) return 1
        return ((minHeight - BASE_HEIGHT) / ROW_HEIGHT).coerceIn(MIN_ROWS, MAX_ROWS)
    }

    private fun buildUpdatePendingIntent(context: Context): PendingIntent {
        val component = ComponentName(context, InchWidgetProvider::class.java)
        // The ids are read when the intent is built; FLAG_UPDATE_CURRENT replaces the extra on an
        // existing matching intent.
        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(component)
        val intent = Intent(context, InchWidgetProvider::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        return PendingIntent.getBroadcast(
            context,
            DEFAULT_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun scheduleRefresh(context: Context, boundaryMs: Long?) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = buildUpdatePendingIntent(context)
        // A null or past boundary cancels any pending alarm instead of firing at once.
        if (boundaryMs != null && boundaryMs > System.currentTimeMillis()) {
            // RTC_WAKEUP can wake the device; setWindow allows delivery anywhere in the ten
            // minutes after the boundary.
            am.setWindow(AlarmManager.RTC_WAKEUP, boundaryMs, WINDOW_MS, pending)
        } else {
            am.cancel(pending)
        }
    }

    companion object {
        private const val PAYLOAD_KEY = "inch_widget_payload"
        /**
         * Only used for the last day's length, as dayEnd explains.
         */
        private const val DAY_MS = 24L * 60 * 60 * 1000
        private const val CHANNEL_ID = "inch_class_reminders"
        // Height taken by the fixed part of the layout and height of one row.
        private const val BASE_HEIGHT = 96
        private const val ROW_HEIGHT = 26
        private const val MAX_ROWS = 3
        private const val MIN_ROWS = 0
        private const val DEFAULT_REQUEST_CODE = 1
        private const val WINDOW_MS = 10 * 60 * 1000L
        /**
         * Used when a class has no color value.
         */
        private const val DEFAULT_COLOR = 0xFF6B4F3A.toInt()
        /**
         * Used for a missing, blank or unparseable payload; its null boundary cancels the refresh
         * alarm.
         */
        private val EMPTY_CONTENT = Content("", "Inch · 方寸", "")
    }
}
