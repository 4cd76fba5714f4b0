package com.evvodor.attendance

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.evvodor.attendance.stub.AttendanceServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.time.Duration

/**
 * Starts the app as a user does: the manifest's launcher activity under Robolectric, and prints what
 * each screen shows. Not part of the test run: the README's start command runs it alone.
 * -Dserver.url=URL saves that URL first; a loopback URL also gets the server stand-in on its port.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    private fun texts(view: View): List<String> = when (view) {
        is WebView -> listOf("WebView loaded: ${shadowOf(view).lastLoadedUrl}")
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf("${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
        else -> emptyList()
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName} shows:")
        texts(activity.findViewById(android.R.id.content)).forEach { println("   $it") }
    }

    /** Starts the activity that [intent] names, as the system would. */
    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val activity = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activity, intent).setup().get()
    }

    @Test
    fun start() {
        val url = System.getProperty("server.url")
        var stub: AttendanceServerStub? = null
        if (!url.isNullOrBlank()) {
            val uri = URI(url)
            if (uri.host == "127.0.0.1" || uri.host == "localhost") {
                stub = AttendanceServerStub(uri.port, appPackage.toPath(), 1, "1.0.0", false, "attendance_kiosk")
                println("Server stand-in started on port ${stub.port()}")
            }
            ConfigStore(app).serverUrl = url
        }
        println("Saved server URL: ${ConfigStore(app).serverUrl.orEmpty().ifEmpty { "(none)" }}")
        try {
            val splash = open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            show(splash)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
            val next = shadowOf(splash).nextStartedActivity
            println("After 2.5 s the splash routes to ${next.component!!.shortClassName}" +
                (if (splash.isFinishing) " and finishes" else " for a result"))
            show(open(next))
        } finally {
            stub?.stop()
        }
    }
}
