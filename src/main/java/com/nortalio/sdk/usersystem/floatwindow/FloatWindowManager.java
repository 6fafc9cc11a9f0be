/*
 * Keeps at most one small and one big floating window, each held in a static field that is set
 * when its view is added and cleared when it is removed. A create call does nothing if that window
 * already exists, and a remove call does nothing if it does not. Both windows use the same overlay
 * settings from createParams, positioned from the screen's top-left corner.
 */
package com.nortalio.sdk.usersystem.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * 管理小悬浮窗 (浮标) 与大悬浮窗 (菜单) 的显示与移除
 */
public class FloatWindowManager {
    private static FloatWindowSmall smallWindow;
    private static FloatWindowOpen bigWindow;

    private static WindowManager.LayoutParams createParams(int width, int height, int x, int y) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // The overlay type is used from Android 8 on, where apps can no longer add TYPE_PHONE
        // windows. Either type needs the draw-over-apps permission.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        // Touches outside the window reach the app below, and the window never takes key focus, so
        // the game keeps its keyboard input.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = width;
        params.height = height;
        params.x = x;
        params.y = y;
        return params;
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Shows the small window at the right edge, half way down; at most one is shown.
     */
    public static void createSmallWindow(Context context) {
        if (smallWindow != null) {
            return;
        }
        WindowManager windowManager = getWindowManager(context);
        smallWindow = new FloatWindowSmall(context);
        // For example, a 1080x1920 display gives x 1080 and y 960, measured from the top-left
        // corner.
        WindowManager.LayoutParams params = createParams(FloatWindowSmall.viewWidth, FloatWindowSmall.viewHeight,
                windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight() / 2);
        // The small window holds this same params object, the one added below.
        smallWindow.setParams(params);
        windowManager.addView(smallWindow, params);
    }

    public static void removeSmallWindow(Context context) {
        if (smallWindow != null) {
            // Called before removeView, while the view is still attached.
            smallWindow.removeFloatWindowSmall();
            getWindowManager(context).removeView(smallWindow);
            smallWindow = null;
        }
    }

    public static void createBigWindow(Context context, int x, int y) {
        if (bigWindow != null) {
            return;
        }
        bigWindow = new FloatWindowOpen(context);
        getWindowManager(context).addView(bigWindow, createParams(FloatWindowOpen.viewWidth, FloatWindowOpen.viewHeight, x, y));
    }

    public static void removeBigWindow(Context context) {
        if (bigWindow != null) {
            getWindowManager(context).removeView(bigWindow);
            bigWindow = null;
        }
    }

    /**
     * True while the big window is shown, so callers can use it to toggle the menu.
     */
    public static boolean isOpenShow() {
        return bigWindow != null;
    }
}
