/*
 * Checks a server for a newer build of the running app, then downloads, verifies and installs it.
 * checkUpdateAuto and checkUpdateManual run on worker threads. They resolve the server address
 * from ConfigStore and call checkUpdate, which posts a JSON-RPC request and maps the reply into
 * UpdateInfo. They then return to the main thread through the shared mainHandler.
 * handleUpdateFound picks an unattended download for kiosk builds holding Device Owner, or a
 * confirmation dialog otherwise; both reach downloadAndInstall, which streams and hashes the APK,
 * checks its package name and hands it to silentInstall or promptInstall. Failures travel back as
 * strings, with null meaning success.
 */
package com.evvodor.attendance.ota

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.ProgressDialog
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import com.evvodor.attendance.ConfigStore
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * OTA 更新管理：按包名识别应用、SHA-256 完整性校验以及 Device Owner 静默安装。
 */
object AttendanceUpdateManager {

    private const val TAG = "ATTENDANCE_OTA"

    // 🌐 网络请求超时设置 (连接与读取均为 15s)
    private const val TIMEOUT_MS = 15000
    /**
     * Applies to both connect and each blocking read, so a slow but steady download is not cut off
     * after three minutes in total.
     */
    private const val DOWNLOAD_TIMEOUT_MS = 180000 // 3 分钟，用于大文件下载

    /**
     * Bound to the main looper; every UI action started from a worker thread is posted through
     * this one handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 依据包名动态识别当前运行的应用模块 (Kiosk 或 Mobile)
     */
    fun getAppCode(context: Context): String {
        val pkg = context.packageName
        // Substring match: any package name containing "mobile" anywhere maps to the mobile code,
        // everything else to the kiosk code. The same test decides the default server and the
        // install path elsewhere in this object.
        return if (pkg.contains("mobile")) "attendance_mobile" else "attendance_kiosk"
    }

    /**
     * 以 JSON 形式获取当前已安装的版本号信息
     */
    @JvmStatic
    fun getAppVersionJson(context: Context): String {
        // On any failure a hand-built JSON string with fixed version values and the exception
        // message is returned, without packageName or appCode.
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28; older devices only have the int versionCode.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                pInfo.versionCode.toLong()
            }
            val json = JSONObject()
            // A package without a versionName reports "1.0.0" instead of JSON null.
            json.put("versionName", pInfo.versionName ?: "1.0.0")
            json.put("versionCode", versionCode)
            json.put("packageName", context.packageName)
            json.put("appCode", getAppCode(context))
            json.toString()
        } catch (e: Exception) {
            "{\"versionName\":\"1.0.0\",\"versionCode\":1,\"error\":\"${e.message}\"}"
        }
    }

    /**
     * 自动检测入口：后台检查，仅在有可下载的更新时处理
     */
    @JvmStatic
    fun checkUpdateAuto(activity: Activity) {
        // A plain thread is used because checkUpdate does blocking network I/O, which Android
        // forbids on the main thread.
        Thread {
            try {
                val cfg = ConfigStore(activity)
                // Mobile builds start with an empty base, so without a configured serverUrl the
                // endpoint is just "/app/ota/check". URL then throws inside checkUpdate, and the
                // auto check ends silently.
                var baseUrl = if (activity.packageName.contains("mobile")) {
                    ""
                } else {
                    "http://192.168.1.252:8069" // 工业机默认内网
                }
                // A stored non-blank serverUrl always overrides the built-in default.
                if (!cfg.serverUrl.isNullOrBlank()) {
                    baseUrl = cfg.serverUrl!!
                }
                baseUrl = baseUrl.trimEnd('/')

                val appCode = getAppCode(activity)
                val channel = "release" // 正式频道

                val info = checkUpdate(activity, baseUrl, appCode, channel, cfg.kioskToken)
                // The automatic check only reacts when an update exists and has a URL; errors and
                // "no update" replies produce no UI.
                if (info.hasUpdate && !info.downloadUrl.isNullOrBlank()) {
                    mainHandler.post {
                        // The activity may have finished during the network call, and showing a
                        // dialog on it would fail.
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            handleUpdateFound(activity, info)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "checkUpdateAuto error: ${e.message}")
            }
        }.start()
    }

    /**
     * 手动检查入口：提示检查结果，有更新时进入更新流程
     */
    @JvmStatic
    fun checkUpdateManual(activity: Activity) {
        // Posted to the main handler so the toast is shown on the UI thread regardless of the
        // caller's thread.
        mainHandler.post {
            Toast.makeText(activity, "正在连接 APK CENTER 检查新版本...", Toast.LENGTH_SHORT).show()
        }

        Thread {
            try {
                val cfg = ConfigStore(activity)
                var baseUrl = if (activity.packageName.contains("mobile")) {
                    ""
                } else {
                    "http://192.168.1.252:8069"
                }
                if (!cfg.serverUrl.isNullOrBlank()) {
                    baseUrl = cfg.serverUrl!!
                }
                baseUrl = baseUrl.trimEnd('/')

                val appCode = getAppCode(activity)
                val channel = "release"

                val info = checkUpdate(activity, baseUrl, appCode, channel, cfg.kioskToken)

                mainHandler.post {
                    // return@post leaves only this posted block.
                    if (activity.isFinishing || activity.isDestroyed) return@post

                    // Errors are checked first because every error reply also has hasUpdate false
                    // and would otherwise show as "already up to date".
                    if (info.error != null) {
                        Toast.makeText(activity, "${info.error}", Toast.LENGTH_LONG).show()
                    } else if (!info.hasUpdate) {
                        // The version name comes from the installed package, while the number in
                        // parentheses is the server's version_code.
                        val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                        Toast.makeText(
                            activity,
                            "✅ 当前已是最新版本 v${pInfo.versionName} (${info.versionCode})",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        handleUpdateFound(activity, info)
                    }
                }
            } catch (e: Exception) {
                // checkUpdate catches its own failures, so this mostly covers ConfigStore
                // construction and address resolution.
                mainHandler.post {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        Toast.makeText(activity, "检查更新发生异常: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.start()
    }

    private fun handleUpdateFound(activity: Activity, info: UpdateInfo) {
        val isKiosk = !activity.packageName.contains("mobile")
        // The unattended path needs both a kiosk build and Device Owner; a mobile build always
        // gets the dialog, and forceUpdate plays no part on the silent path.
        if (isKiosk && isDeviceOwner(activity)) {
            Log.i(TAG, "检测到 Device Owner 权限，进入工业机无人值守静默更新流程")
            startDownloadWithProgress(activity, info, true)
        } else {
            showUpdateDialog(activity, info)
        }
    }

    /**
     * 向服务端请求更新信息 (处理 JSON-RPC 风格响应中的 result / error 嵌套)
     */
    fun checkUpdate(context: Context, baseUrl: String, appCode: String, channel: String = "release", token: String? = null): UpdateInfo {
        // Never throws. Every failure becomes an UpdateInfo with hasUpdate false, empty fields and
        // error set.
        try {
            val endpoint = "$baseUrl/app/ota/check"
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // toInt keeps the low 32 bits of the long code, so the server receives the same
                // value as the legacy int field.
                pInfo.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode
            }

            val params = JSONObject()
            params.put("app_code", appCode)
            params.put("channel", channel)
            params.put("version_code", versionCode)
            // The token is sent only when non-blank; otherwise the key is absent.
            if (!token.isNullOrBlank()) {
                params.put("token", token)
            }

            val payload = JSONObject()
            payload.put("jsonrpc", "2.0")
            payload.put("method", "call")
            // A random request id in 1..999999; the reply's id is never compared against it.
            payload.put("id", (1..999999).random())
            payload.put("params", params)

            val body = payload.toString()

            // 通过 HttpURLConnection 发送 POST 请求
            val url = URL(endpoint)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.doOutput = true

            // Writing and closing the body stream sends the request; responseCode then blocks for
            // the reply.
            conn.outputStream.use { os ->
                val input = body.toByteArray(Charsets.UTF_8)
                os.write(input)
            }

            val code = conn.responseCode
            // Any non-200 status becomes an error such as "HTTP 500", and the body is not read.
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                return UpdateInfo(hasUpdate = false, forceUpdate = false, versionCode = 0, versionName = "", apkSize = 0, sha256 = "", releaseNotes = "", downloadUrl = null, error = "HTTP $code")
            }

            val responseText = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(responseText)

            // A top-level JSON-RPC error; getJSONObject throws if "error" is not an object, which
            // the outer catch turns into an error result.
            if (json.has("error")) {
                val errObj = json.getJSONObject("error")
                return UpdateInfo(hasUpdate = false, forceUpdate = false, versionCode = 0, versionName = "", apkSize = 0, sha256 = "", releaseNotes = "", downloadUrl = null, error = errObj.optString("message", ""))
            }

            // Covers both a missing and a non-object "result".
            val result = json.optJSONObject("result") ?: return UpdateInfo(
                hasUpdate = false,
                forceUpdate = false,
                versionCode = 0,
                versionName = "",
                apkSize = 0,
                sha256 = "",
                releaseNotes = "",
                downloadUrl = null,
                error = "无有效更新响应"
            )

            // Application-level failures come as an "error" string inside result rather than a
            // JSON-RPC error object.
            if (result.has("error")) {
                return UpdateInfo(hasUpdate = false, forceUpdate = false, versionCode = 0, versionName = "", apkSize = 0, sha256 = "", releaseNotes = "", downloadUrl = null, error = result.optString("error"))
            }

            // ⚡ 动态转换 download_url 为完整的绝对下载路径
            var downloadUrlStr = result.optString("download_url", "")
            if (downloadUrlStr.isNotBlank() && !downloadUrlStr.startsWith("http://") && !downloadUrlStr.startsWith("https://")) {
                downloadUrlStr = "$baseUrl$downloadUrlStr"
            }

            // Absent fields fall back to false, 0 or empty. A blank URL becomes null so callers
            // need a single null/blank test.
            return UpdateInfo(
                hasUpdate = result.optBoolean("has_update", false),
                forceUpdate = result.optBoolean("force_update", false),
                versionCode = result.optInt("version_code", 0),
                versionName = result.optString("version_name", ""),
                apkSize = result.optLong("apk_size", 0),
                sha256 = result.optString("sha256", ""),
                releaseNotes = result.optString("release_notes", ""),
                downloadUrl = if (downloadUrlStr.isBlank()) null else downloadUrlStr
            )
        } catch (e: Exception) {
            Log.w(TAG, "checkUpdate exception: ${e.message}")
            return UpdateInfo(hasUpdate = false, forceUpdate = false, versionCode = 0, versionName = "", apkSize = 0, sha256 = "", releaseNotes = "", downloadUrl = null, error = e.message)
        }
    }

    // ──────────────────────────────────────────────
    // 更新弹窗与下载进度
    // ──────────────────────────────────────────────

    private fun showUpdateDialog(activity: Activity, info: UpdateInfo) {
        // apkSize is in bytes and is divided by 1048576 for mebibytes; a size of 0 or less adds
        // nothing.
        val sizeMb = if (info.apkSize > 0) String.format("", info.apkSize / 1048576.0) else ""
        // Forced updates get a fixed warning title; others show the version name with the size
        // text.
        val title = if (info.forceUpdate) {
            "⚠️ 发现考勤系统重要升级"
        } else {
            "${info.versionName}$sizeMb"
        }

        var content = "检测到考勤系统有新版发布，建议立即更新以获得最新功能与稳定性修复。"
        if (info.releaseNotes.isNotBlank()) {
            // Release notes are trimmed and appended after the fixed message.
            content += "${info.releaseNotes.trim()}"
        }

        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton("立即更新") { _, _ ->
                startDownloadWithProgress(activity, info, false)
            }

        // A forced update has no "later" button and cannot be dismissed by back or outside taps,
        // so the only exit is the update button.
        if (info.forceUpdate) {
            builder.setCancelable(false)
        } else {
            builder.setNegativeButton("稍后", null)
            builder.setCancelable(true)
        }

        builder.show()
    }

    private fun startDownloadWithProgress(activity: Activity, info: UpdateInfo, isSilent: Boolean) {
        // A null URL ends quietly. The manual path can reach here with hasUpdate true but no URL,
        // and then nothing happens.
        val dlUrl = info.downloadUrl ?: return

        var progressDialog: ProgressDialog? = null
        // The silent path shows no progress UI at all.
        if (!isSilent) {
            progressDialog = ProgressDialog(activity).apply {
                setTitle("正在下载考勤移动端更新...")
                setMessage("请稍候，下载完成后将自动调起安装")
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                max = 100
                progress = 0
                setCancelable(false)
                show()
            }
        }

        // Download and install run on a worker thread; the progress callback fires on that same
        // thread, so UI changes are posted.
        Thread {
            val error = downloadAndInstall(activity, dlUrl, info.sha256, isSilent) { read, total ->
                if (!isSilent && total > 0 && progressDialog != null) {
                    // For example 5,242,880 of 20,971,520 bytes gives 25. total is -1 when the
                    // server sends no Content-Length, and then progress is skipped.
                    val progress = (read * 100 / total).toInt()
                    mainHandler.post {
                        progressDialog.progress = progress
                        val readStr = String.format("", read / 1048576.0)
                        val totalStr = String.format("", total / 1048576.0)
                        progressDialog.setMessage("$readStr$totalStr$progress%)")
                    }
                }
            }

            // Runs after the install was handed off or failed; in silent mode a returned error is
            // not shown or logged here.
            mainHandler.post {
                progressDialog?.dismiss()
                if (error != null && !isSilent) {
                    Toast.makeText(activity, "$error", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /**
     * 下载安装包，按需进行 SHA-256 完整性校验，然后发起安装
     */
    private fun downloadAndInstall(
        context: Context,
        urlStr: String,
        expectedSha: String?,
        isSilent: Boolean,
        onProgress: (Long, Long) -> Unit
    ): String? {
        // One fixed file in cache/updates; any earlier download is deleted first, so only one APK
        // exists at a time.
        val cacheDir = File(context.cacheDir, "updates")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        val apkFile = File(cacheDir, "attendance_update.apk")
        if (apkFile.exists()) {
            apkFile.delete()
        }

        try {
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = DOWNLOAD_TIMEOUT_MS
            conn.readTimeout = DOWNLOAD_TIMEOUT_MS
            // Redirects are followed, though HttpURLConnection does not follow a switch between
            // http and https.
            conn.instanceFollowRedirects = true

            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                // Only the numeric status is returned as the error text.
                return "$code"
            }

            // contentLength is an int and is -1 when unknown or above Integer.MAX_VALUE.
            val totalLen = conn.contentLength.toLong()
            var downloadedLen = 0L

            val buffer = ByteArray(65536) // 64KB 缓冲区
            var digest: MessageDigest? = null
            // A digest is created only when the server supplied a hash; a blank hash skips
            // verification.
            if (!expectedSha.isNullOrBlank()) {
                digest = MessageDigest.getInstance("SHA-256")
            }

            conn.inputStream.use { inputStream ->
                FileOutputStream(apkFile).use { outputStream ->
                    var readLen: Int
                    // read returns -1 at end of stream. Each chunk is written and hashed in the
                    // same order, so the digest covers exactly the saved bytes.
                    while (inputStream.read(buffer).also { readLen = it } != -1) {
                        outputStream.write(buffer, 0, readLen)
                        digest?.update(buffer, 0, readLen)
                        
                        downloadedLen += readLen
                        onProgress(downloadedLen, totalLen)
                    }
                    outputStream.flush()
                }
            }

            if (digest != null && !expectedSha.isNullOrBlank()) {
                val hashBytes = digest.digest()
                // Two lowercase hex digits per byte give 64 characters for SHA-256; the comparison
                // ignores case, so an uppercase server hash also matches.
                val hashStr = hashBytes.joinToString("") { "%02x".format(it) }
                if (!hashStr.equals(expectedSha, ignoreCase = true)) {
                    // A mismatching file is removed so it cannot be installed later.
                    apkFile.delete()
                    return "SHA-256 校验失败，安装包可能损坏或被拦截"
                }
            }

            // 仅安装本应用自身的更新包，签名一致性由系统在覆盖安装时校验
            if (!isOwnPackageArchive(context, apkFile)) {
                apkFile.delete()
                return "安装包与当前应用不匹配"
            }

            // Device Owner is checked again at install time; if it is no longer held, the system
            // installer prompt is used instead.
            return if (isSilent && isDeviceOwner(context)) {
                silentInstall(context, apkFile)
            } else {
                promptInstall(context, apkFile)
            }
        } catch (e: Exception) {
            // Any exception, including a partial download, removes the file; the message falls
            // back to a fixed text when null.
            apkFile.delete()
            return e.message ?: "下载或安装异常"
        }
    }

    /**
     * 标准 ACTION_VIEW 系统界面拉起安装方案
     */
    private fun promptInstall(context: Context, apkFile: File): String? {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 each app needs the "install unknown apps" grant. Without it the
                // settings page opens and an error returns; after granting, the update must be
                // started again.
                if (!context.packageManager.canRequestPackageInstalls()) {
                    mainHandler.post {
                        Toast.makeText(context, "请在系统设置中开启【允许安装未知应用】权限", Toast.LENGTH_LONG).show()
                    }
                    val settingsIntent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                    settingsIntent.data = Uri.parse("package:${context.packageName}")
                    // NEW_TASK is required when starting an activity from a context that may not
                    // be an Activity.
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(settingsIntent)
                    return "需开启未知应用安装权限"
                }
            }

            // The authority must match a FileProvider declared as "<package>.fileprovider", and
            // getUriForFile throws if its paths do not cover cache/updates, landing in the catch.
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )

            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read grant lets the system installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
            // null only means the installer screen was launched, not that installation succeeded.
            return null // 安装请求已唤起
        } catch (e: Exception) {
            return e.message ?: ""
        }
    }

    /**
     * 🏙️ Device Owner 静默安装 (PackageInstaller 会话)
     */
    private fun silentInstall(context: Context, apkFile: File): String? {
        // Declared outside the try so the catch can abandon a session that was opened.
        var session: PackageInstaller.Session? = null
        try {
            val packageInstaller = context.packageManager.packageInstaller
            // MODE_FULL_INSTALL with this app's package name makes the session a full replacement
            // of the running app.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(context.packageName)
            val sessionId = packageInstaller.createSession(params)
            session = packageInstaller.openSession(sessionId)

            FileInputStream(apkFile).use { inputStream ->
                session.openWrite("package_install", 0, apkFile.length()).use { outputStream ->
                    inputStream.copyTo(outputStream)
                    // fsync forces the written bytes to storage before the session is committed.
                    session.fsync(outputStream)
                }
            }

            // 安装会话结束后发送的广播
            val intent = Intent("com.evvodor.attendance.INSTALL_COMPLETE").setPackage(context.packageName)
            // The session id as request code keeps each session's PendingIntent distinct.
            // FLAG_MUTABLE is needed on API 31+ because the installer adds status extras to the
            // broadcast.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
            // commit returns at once; the outcome arrives later through the broadcast, so null
            // here means submitted, not installed.
            session.commit(pendingIntent.intentSender)
            session.close()
            return null // 安装会话已提交
        } catch (e: Exception) {
            // Abandoning discards the partly written session so it does not linger.
            session?.abandon()
            return e.message ?: ""
        }
    }

    private fun isOwnPackageArchive(context: Context, apkFile: File): Boolean {
        // Parses the archive's manifest; null means the file is not a readable APK. Only the
        // package name is compared, and the signature is left to the system.
        val archiveInfo = context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
        return archiveInfo != null && archiveInfo.packageName == context.packageName
    }

    private fun isDeviceOwner(context: Context): Boolean {
        try {
            // The safe cast plus the catch make every failure report false rather than throw.
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            return dpm != null && dpm.isDeviceOwnerApp(context.packageName)
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * A non-null error marks a failed check, and the other fields are then empty or zero;
     * downloadUrl is null whenever there is nothing to download.
     */
    data class UpdateInfo(
        val hasUpdate: Boolean,
        val forceUpdate: Boolean,
        val versionCode: Int,
        val versionName: String,
        val apkSize: Long,
        val sha256: String,
        val releaseNotes: String,
        val downloadUrl: String?,
        val error: String? = null
    )
}
