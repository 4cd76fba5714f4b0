/*
 * Keeps the activity's window awake and in sticky immersive full screen, and runs one idle
 * watchdog on the main looper. startIdleTimer stores the timeout callback and schedules it 60 s
 * out, and resetIdleTimer cancels and reschedules it. stopIdleTimer only cancels, so the stored
 * callback survives and a later reset re-arms it. Until startIdleTimer has been called,
 * resetIdleTimer schedules nothing.
 */
package com.evvodor.attendance;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 负责 Kiosk 窗口锁定与无操作计时管理
 */
public class KioskLockManager {
    private static final long DEFAULT_IDLE_TIMEOUT_MS = 60000; // 1 min 无操作超时

    /**
     * Because the handler is bound to the main looper, the timeout callback runs on the UI thread
     * no matter which thread reset the timer.
     */
    private final Handler idleHandler = new Handler(Looper.getMainLooper());
    private final Activity activity;

    private Runnable onIdleTimeoutCallback;

    public KioskLockManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * 初始化全沉浸、屏幕常亮的全屏模式
     */
    public void setupKioskWindow() {
        if (activity == null || activity.isFinishing()) return;
        Window window = activity.getWindow();
        
        // 1. 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // 2. 完全沉浸状态栏与底部系统导航栏 (含黏性沉浸模式)
        applyImmersiveFlags();
    }

    /**
     * 重新应用沉浸模式标志
     */
    public void applyImmersiveFlags() {
        if (activity == null || activity.isFinishing()) return;
        View decorView = activity.getWindow().getDecorView();
        // With the sticky flag, a swipe shows the bars only briefly, and they hide again without
        // the app clearing any flag.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * 启动/重置无操作看门狗计时器
     */
    public void startIdleTimer(Runnable onTimeout) {
        this.onIdleTimeoutCallback = onTimeout;
        resetIdleTimer();
    }

    public void resetIdleTimer() {
        // Clearing every message on this handler, which holds only the idle callback, ensures at
        // most one timeout is pending.
        idleHandler.removeCallbacksAndMessages(null);
        if (onIdleTimeoutCallback != null) {
            idleHandler.postDelayed(onIdleTimeoutCallback, DEFAULT_IDLE_TIMEOUT_MS);
        }
    }

    public void stopIdleTimer() {
        idleHandler.removeCallbacksAndMessages(null);
    }
}
