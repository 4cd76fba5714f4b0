package com.evvodor.attendance

import android.app.Application
import android.os.Looper
import com.evvodor.attendance.stub.AttendanceServerStub
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

val app: Application get() = RuntimeEnvironment.getApplication()

/** The app's own aapt-built package, which the stand-in serves as the update. */
val appPackage = File("target/app.ap_")

fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** Runs the main looper until [done] holds, while the app's background threads work. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out; last toast: ${toast()}" }
        Thread.sleep(20)
    }
}

/** Starts the server stand-in on a free port, saves its URL in the app's settings and runs [block]. */
fun withServer(
    versionCode: Int = 1, apk: File = appPackage, force: Boolean = false,
    appCode: String = "attendance_kiosk", block: (AttendanceServerStub) -> Unit,
) {
    val stub = AttendanceServerStub(0, apk.toPath(), versionCode, "1.$versionCode", force, appCode)
    try {
        ConfigStore(app).serverUrl = "http://127.0.0.1:${stub.port()}/"
        block(stub)
    } finally {
        stub.stop()
    }
}
