/*
 * Tests the over-the-air update flow against the server from withServer, which offers a package
 * with a chosen version code, force flag and app code; the installed app is version 1. A check
 * starts from a tap on the config screen's version text or from the bridge's checkUpdate. The
 * check, the download and the install run off the main thread, so each step is awaited with
 * waitUntil.
 */
package com.evvodor.attendance

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OtaUpdateTest {

    private fun checkFromConfigScreen(): ConfigActivity {
        val config = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        config.findViewById<View>(R.id.version_text).performClick()
        return config
    }

    private fun updateDialog(): AlertDialog {
        // The dialog appears only after the background check has answered.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Presses the dialog's download button, which AlertDialog shows only when it has a label. */
    private fun download(dialog: AlertDialog) = dialog.getButton(AlertDialog.BUTTON_POSITIVE).let {
        assertTrue(it.isShown)
        it.performClick()
    }

    @Test
    fun upToDateAndServerError() {
        withServer(versionCode = 1) {
            checkFromConfigScreen()
            // The server's version 1 is not above the installed 1, so has_update is false.
            waitUntil { toast() == "✅ 当前已是最新版本 v1.0.0 (1)" }
        }
        withServer(versionCode = 2, appCode = "other_app") {
            checkFromConfigScreen()
            // For an unknown app code the server puts an error text in the result, and the app
            // shows that text as its toast.
            waitUntil { toast() == "unknown app_code: attendance_kiosk" }
        }
    }

    @Test
    fun manualUpdateDownloadsChecksAndOpensInstallPrompt() {
        // Allowing unknown-source installs takes the download straight to the system install
        // prompt. The forced test leaves this off and gets the settings screen instead.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        withServer(versionCode = 2) {
            val config = checkFromConfigScreen()
            val dialog = updateDialog()
            // An optional update can be dismissed and offers a later button.
            assertTrue(shadowOf(dialog).isCancelable)
            assertEquals("稍后", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
            download(dialog)
            waitUntil { shadowOf(config).peekNextStartedActivity() != null }
            val install = shadowOf(config).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            // The package is saved as updates/attendance_update.apk and handed over as a
            // FileProvider content URI.
            assertEquals("content://com.evvodor.attendance.fileprovider/updates/attendance_update.apk", install.data.toString())
            assertEquals("application/vnd.android.package-archive", install.type)
        }
    }

    @Test
    fun forcedUpdateFromBridgeAsksForUnknownSources() {
        withServer(versionCode = 3, force = true) {
            val main = Robolectric.buildActivity(AttendanceMainActivity::class.java).setup().get()
            AttendanceNativeBridge(main).checkUpdate(true)
            val dialog = updateDialog()
            // A forced update cannot be dismissed.
            assertFalse(shadowOf(dialog).isCancelable)
            download(dialog)
            waitUntil { shadowOf(main).peekNextStartedActivity() != null }
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).nextStartedActivity.action)
        }
    }

    @Test
    fun deviceOwnerInstallsSilently() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        // As device owner, the app installs through a PackageInstaller session without any prompt.
        shadowOf(dpm).setDeviceOwner(ComponentName(app, "com.evvodor.attendance.Admin"))
        withServer(versionCode = 2) {
            val main = Robolectric.buildActivity(AttendanceMainActivity::class.java).setup().get()
            AttendanceNativeBridge(main).checkUpdate(false)
            val installer = app.packageManager.packageInstaller
            waitUntil { installer.allSessions.isNotEmpty() }
            val session = installer.allSessions.single()
            assertEquals("com.evvodor.attendance", session.appPackageName)
            // The session can only finish once the app has committed it with its status receiver.
            waitUntil { runCatching { shadowOf(installer).setSessionSucceeds(session.sessionId) }.isSuccess }
            // Success is reported by a broadcast limited to the app's own package.
            assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.evvodor.attendance.INSTALL_COMPLETE" && it.`package` == app.packageName })
        }
    }

    @Test
    fun wrongChecksumOrForeignPackageIsRefused() {
        val served = File.createTempFile("update", ".apk").apply { deleteOnExit() }
        appPackage.copyTo(served, overwrite = true)
        withServer(versionCode = 2, apk = served) {
            checkFromConfigScreen()
            val dialog = updateDialog()
            // The server hashes the file at check time but reads it again on download. Changing
            // the file after the dialog appears therefore makes the checksums differ.
            served.appendText("changed after the check")
            download(dialog)
            waitUntil { toast() == "SHA-256 校验失败，安装包可能损坏或被拦截" }
        }
        // The framework package matches its own checksum, so only the package match can refuse it.
        withServer(versionCode = 2, apk = File("/usr/share/android-framework-res/framework-res.apk")) {
            checkFromConfigScreen()
            download(updateDialog())
            waitUntil { toast() == "安装包与当前应用不匹配" }
        }
    }
}
