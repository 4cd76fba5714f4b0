/*
 * Exposes device features to a WebView page through @JavascriptInterface methods. Status queries
 * build JSON strings from connectivity, Wi-Fi, battery and package info, and location returns the
 * most accurate last-known fix or a fixed fallback. Screen actions (config, logs, page reload,
 * idle-timer reset) are forwarded to the owning activity through runOnUiThread, because the
 * WebView calls bridge methods on a background thread. Update checks go to
 * AttendanceUpdateManager. showNotification posts a system notification whose tap reopens
 * AttendanceMainActivity with an optional target URL, then reuses notifyAttendanceResult for sound
 * and vibration through the shared tone and vibrator fields.
 */
package com.evvodor.attendance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;

import com.evvodor.attendance.ota.AttendanceUpdateManager;

import java.util.List;

import org.json.JSONObject;

/**
 * 考勤 Kiosk 原生能力桥接接口
 * 供 Web 前端进行底层硬件操作
 */
public class AttendanceNativeBridge {
    private final AttendanceMainActivity activity;
    private final Context context;
    private ToneGenerator toneGenerator;
    private Vibrator vibrator;

    public AttendanceNativeBridge(AttendanceMainActivity activity) {
        this.activity = activity;
        // The application context is used for every system-service and package lookup, so these
        // queries do not go through the activity.
        this.context = activity.getApplicationContext();
        // If the ToneGenerator constructor throws, toneGenerator stays null. Every caller
        // null-checks both fields.
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        try {
            this.toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        } catch (Exception ignored) {}
    }

    /**
     * 获取实时系统状态 JSON：包含网络状态、信号强度、电量、是否充电
     */
    @JavascriptInterface
    public String getSystemStatus() {
        // All keys are put only after every probe has finished, so an exception during probing
        // leaves the object empty and the page receives "{}".
        JSONObject obj = new JSONObject();
        try {
            // 1. 检测网络连通性
            boolean isOnline = false;
            boolean isCellular = false;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // On API 23+ the active Network's capabilities are read, and older releases use
                // NetworkInfo. "online" means the network advertises the INTERNET capability, not
                // that traffic was verified.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network network = cm.getActiveNetwork();
                    if (network != null) {
                        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                        if (capabilities != null) {
                            isOnline = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                            isCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                        }
                    }
                } else {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    isOnline = ni != null && ni.isConnected();
                    isCellular = ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE;
                }
            }

            // 2. 检测 WiFi RSSI 信号强度 (0-100)
            int wifiPercentage = 100;
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo winfo = wifiManager.getConnectionInfo();
                if (winfo != null) {
                    int rssi = winfo.getRssi();
                    // With 5 levels the result is 0..4, and the next line maps it to 0, 25, 50, 75
                    // or 100. For example, level 3 gives 300 / 4 = 75.
                    int level = WifiManager.calculateSignalLevel(rssi, 5);
                    wifiPercentage = (level * 100) / 4; // 0 ~ 100%
                }
            }

            // 3. 检测电池电量和充电状态
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver returns the sticky battery intent without registering anything, so
            // nothing has to be unregistered later.
            Intent bStatus = context.registerReceiver(null, ifilter);
            int batteryPercentage = 100;
            boolean isCharging = false;
            if (bStatus != null) {
                int level = bStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = bStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (scale > 0) {
                    // Float division keeps the integer ratio from truncating to 0. For example,
                    // level 45 and scale 50 give 0.9 * 100 = 90.
                    batteryPercentage = (int) ((level / (float) scale) * 100);
                }
                int status = bStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // FULL also counts as charging, so a plugged-in, fully charged device reports
                // true.
                isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            }

            obj.put("online", isOnline);
            obj.put("isCellular", isCellular);
            obj.put("wifiPercentage", wifiPercentage);
            obj.put("batteryLevel", batteryPercentage);
            obj.put("batteryCharging", isCharging);
            obj.put("version", getAppVersion());
        } catch (Exception e) {
            DebugLogger.INSTANCE.error("getSystemStatus 异常", e, "AttendanceNativeBridge");
        }
        return obj.toString();
    }

    @JavascriptInterface
    public String getAppVersion() {
        try {
            // Any lookup failure makes this return the literal "v1.0.0", which getSystemStatus
            // also embeds as "version".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "v1.0.0";
        }
    }

    @JavascriptInterface
    public void openConfig() {
        if (activity != null) {
            // Starting an activity has to happen on the UI thread, not on the bridge thread that
            // invoked this method.
            activity.runOnUiThread(() -> {
                Intent intent = new Intent(activity, ConfigActivity.class);
                activity.startActivity(intent);
            });
        }
    }

    @JavascriptInterface
    public void openLogs() {
        if (activity != null) {
            activity.runOnUiThread(() -> {
                Intent intent = new Intent(activity, DebugLogActivity.class);
                activity.startActivity(intent);
            });
        }
    }

    @JavascriptInterface
    public void reloadKioskPage() {
        if (activity != null) {
            // The page is reloaded by the activity's own loader, posted to the UI thread.
            activity.runOnUiThread(activity::loadKioskPage);
        }
    }

    @JavascriptInterface
    public void notifyAttendanceResult(boolean success) {
        try {
            if (toneGenerator != null) {
                // Success plays a short beep and failure a NACK tone, each lasting 120 ms.
                toneGenerator.startTone(success ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_NACK, 120);
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                // API 26+ uses VibrationEffect, and older releases use the plain duration
                // overload. Success vibrates for 70 ms and failure for 300 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(success ? 70 : 300, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(success ? 70 : 300);
                }
            }
            DebugLogger.INSTANCE.log("打卡结果硬件反馈: " + (success ? "成功" : "失败"), "AttendanceNativeBridge");
        } catch (Exception ignored) {}
    }

    @JavascriptInterface
    public boolean isNfcSupported() {
        // This returns false instead of throwing when no activity is attached.
        return activity != null && activity.isNfcSupported();
    }

    @JavascriptInterface
    public boolean isNfcEnabled() {
        return activity != null && activity.isNfcEnabled();
    }

    @JavascriptInterface
    public void notifyUserActivity() {
        if (activity != null) {
            // The page reports user interaction here so the activity's idle timer restarts on the
            // UI thread.
            activity.runOnUiThread(activity::resetIdleTimer);
        }
    }

    @JavascriptInterface
    public void returnToKiosk() {
        // This is an alias that gives the page a second name for reloading the kiosk page.
        reloadKioskPage();
    }

    @JavascriptInterface
    public String getLastLocation() {
        JSONObject obj = new JSONObject();
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                Location bestLocation = null;
                // Only enabled providers are listed.
                List<String> providers = lm.getProviders(true);
                for (String provider : providers) {
                    try {
                        // A SecurityException from one provider is skipped so the remaining
                        // providers are still checked.
                        Location l = lm.getLastKnownLocation(provider);
                        if (l != null) {
                            // A smaller accuracy value means a smaller error radius, so the
                            // tightest fix wins, and on a tie the first one is kept. For example,
                            // a fix with 8 m accuracy replaces one with 30 m.
                            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                                bestLocation = l;
                            }
                        }
                    } catch (SecurityException ignored) {}
                }
                
                if (bestLocation != null) {
                    obj.put("latitude", bestLocation.getLatitude());
                    obj.put("longitude", bestLocation.getLongitude());
                    obj.put("accuracy", bestLocation.getAccuracy());
                    obj.put("success", true);
                    // This early return means the fallback below runs only when no fix was found
                    // or an exception occurred.
                    return obj.toString();
                }
            }
        } catch (Exception e) {
            DebugLogger.INSTANCE.error("获取原生定位异常", e, "AttendanceNativeBridge");
        }

        // 没有可用定位时，返回固定的默认兜底坐标
        try {
            // The fallback also sets "success" to true, so the page can tell it apart only by the
            // "fallback" key.
            obj.put("latitude", 40.287857);
            obj.put("longitude", -3.699106);
            obj.put("accuracy", 10.0);
            obj.put("success", true);
            obj.put("fallback", true);
        } catch (Exception ignored) {}
        return obj.toString();
    }

    @JavascriptInterface
    public void checkUpdate(boolean isManual) {
        if (activity != null) {
            if (isManual) {
                // Manual and automatic checks take separate AttendanceUpdateManager paths, and
                // neither runs when no activity is attached.
                AttendanceUpdateManager.checkUpdateManual(activity);
            } else {
                AttendanceUpdateManager.checkUpdateAuto(activity);
            }
        }
    }

    @JavascriptInterface
    public String getAppVersionJson() {
        return AttendanceUpdateManager.getAppVersionJson(context);
    }

    /**
     * 供 Web 前端调用的原生系统通知触发接口
     * @param title 通知标题
     * @param message 通知正文内容
     * @param actionUrl 点击通知跳转的目标页面 URL
     * @return 是否成功弹出原生系统通知栏通知
     */
    @JavascriptInterface
    public boolean showNotification(String title, String message, String actionUrl) {
        try {
            if (context == null) return false;
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;

            String channelId = "djs_attendance_reminder_channel";
            // Creating a channel whose id already exists does not change its importance or
            // vibration settings, so editing these values has no effect on devices where the
            // channel was already created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        channelId,
                        "考勤打卡防忘提醒",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("用于上下班准时防忘打卡与审批通告提醒");
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 100, 200});
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(channel);
            }

            // 构建跳转 Intent
            Intent intent = new Intent(context, AttendanceMainActivity.class);
            // CLEAR_TOP brings an existing AttendanceMainActivity to the front, and "target_url"
            // is attached only when non-empty.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (actionUrl != null && !actionUrl.isEmpty()) {
                intent.putExtra("target_url", actionUrl);
            }

            // UPDATE_CURRENT replaces the extras of a matching PendingIntent. FLAG_IMMUTABLE is
            // added on API 23+, where the flag exists.
            int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intentFlags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // The request code comes from the current time cast to int, so notifications posted at
            // different moments usually get separate PendingIntents, each keeping its own
            // target_url.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, intentFlags);

            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }

            // A null title or message is replaced with a default reminder text.
            builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title != null ? title : "⏰ Acme 考勤提醒")
                    .setContentText(message != null ? message : "距离打卡时间已临近，请记得打卡！")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            // These settings govern priority and visibility on releases before O; from O on, the
            // channel's importance takes over.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setCategory(Notification.CATEGORY_REMINDER);
            }

            // The id falls in 0..99999. Two calls at the same millisecond, or 100000 ms apart,
            // share an id, and the later notification replaces the earlier one.
            int notificationId = (int) (System.currentTimeMillis() % 100000);
            nm.notify(notificationId, builder.build());

            // 触发震动与提示音反馈
            notifyAttendanceResult(true);
            DebugLogger.INSTANCE.log("原生系统通知已成功触发: " + title, "AttendanceNativeBridge");
            return true;
        } catch (Exception e) {
            DebugLogger.INSTANCE.error("showNotification 原生通知异常", e, "AttendanceNativeBridge");
            // Any exception is logged and reported to the page as false.
            return false;
        }
    }
}
