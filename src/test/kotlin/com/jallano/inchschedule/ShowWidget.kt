/*
 * Renders one widget from a payload file and prints what it shows, so a payload can be checked by
 * eye instead of by assertions. It stores the file's text where the provider reads it, creates a
 * widget so the provider draws it, and resizes it when a height is given. It then prints the
 * header, the title, the subtitle when visible, each row and the next refresh time.
 */
package com.jallano.inchschedule

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import es.antonborri.home_widget.HomeWidgetPlugin
import java.io.File
import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The widget's host, as the start: mvn -q test -Dtest=ShowWidget -Dpayload=FILE [-Dheight=N]
@RunWith(RobolectricTestRunner::class)
class ShowWidget {
    @Test
    fun show() {
        val context = RuntimeEnvironment.getApplication()
        // Fails at once when -Dpayload is not set; the file is read whole as the payload text.
        val payload = File(System.getProperty("payload") ?: error("give -Dpayload=FILE")).readText()
        HomeWidgetPlugin.getData(context).edit().putString("inch_widget_payload", payload).commit()

        val manager = AppWidgetManager.getInstance(context)
        val host = shadowOf(manager)
        val id = host.createWidget(InchWidgetProvider::class.java, R.layout.widget)
        // The height arrives as text and goes through the same minimum-height option change that a
        // resize delivers.
        System.getProperty("height")?.let {
            val options = Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, it.toInt()) }
            host.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(context, manager, id, options)
        }

        val view = host.getViewFor(id)
        fun text(v: View, id: Int) = v.findViewById<TextView>(id)!!.text
        println("header:   ${text(view, R.id.header)}")
        println("title:    ${text(view, R.id.title)}")
        // A hidden subtitle is skipped, matching what the widget actually shows.
        if (view.findViewById<View>(R.id.subtitle)!!.visibility == View.VISIBLE) println("subtitle: ${text(view, R.id.subtitle)}")
        val rows = view.findViewById<ViewGroup>(R.id.rows)!!
        for (i in 0 until rows.childCount) println("row:      ${text(rows.getChildAt(i), R.id.rowTitle)} | ${text(rows.getChildAt(i), R.id.rowMeta)}")
        // Nothing is printed when no alarm is scheduled, as happens for a stale payload.
        shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()?.let {
            println("refresh:  ${Date(it.triggerAtTime)}")
        }
    }
}
