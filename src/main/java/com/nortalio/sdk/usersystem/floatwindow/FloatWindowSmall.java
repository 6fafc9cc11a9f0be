/*
 * Implements the draggable floating button: it inflates a small layout, and after 5 s without a
 * drag it shrinks, turns translucent and docks to the nearer screen edge. Touch events move the
 * window through the WindowManager, while a release within 10 px of the press toggles the big
 * panel through FloatWindowManager. The window params must be supplied through setParams before
 * the first touch or the first timer run, since both read and write them. removeFloatWindowSmall
 * cancels the timer and stops later timer runs from updating the window.
 */
package com.nortalio.sdk.usersystem.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.nortalio.sdk.util.ResourceUtil;

import java.lang.reflect.Field;

/**
 * 小悬浮窗View的实现，处理拖动以及点击打开大悬浮窗的事件。
 *
 */
public class FloatWindowSmall extends LinearLayout {
    /**
     * 记录小悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录小悬浮窗的高度
     */
    public static int viewHeight;

    /**
     * 记录系统状态栏的高度
     */
    private static int statusBarHeight;

    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager windowManager;

    /**
     * 小悬浮窗的参数
     */
    private WindowManager.LayoutParams mParams;

    /**
     * 当前手指在屏幕上的横坐标值
     */
    private float xInScreen;

    /**
     * 当前手指在屏幕上的纵坐标值
     */
    private float yInScreen;

    /**
     * 手指按下时在屏幕上的横坐标的值
     */
    private float xDownInScreen;

    /**
     * 手指按下时在屏幕上的纵坐标的值
     */
    private float yDownInScreen;

    /**
     * 手指按下时在小悬浮窗的View上的横坐标的值
     */
    private float xInView;

    /**
     * 手指按下时在小悬浮窗的View上的纵坐标的值
     */
    private float yInView;

    /**
     * Set by removeFloatWindowSmall so a docking run that still happens skips updateViewLayout.
     */
    private boolean isStopUpdate = false;

    /**
     * 创建一个小悬浮窗。
     *
     * @param context 必须为Activity.
     */
    public FloatWindowSmall(final Context context) {
        super(context);
        isStopUpdate = false;
        mActivity = (Activity) context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // The handler binds to the constructing thread's looper, so the dock runnable runs on that
        // thread.
        mHandler = new Handler();
        int smallViewId = getResources().getIdentifier("game_boss_float_close", "layout", context.getPackageName());
        LayoutInflater.from(context).inflate(smallViewId, this);
        int closeLayoutId = getResources().getIdentifier("gb_float_close_layout", "id", context.getPackageName());
        mView = findViewById(closeLayoutId);
        // Declared layout-param sizes, not measured ones; viewWidth is later used to place the big
        // window beside this one.
        viewWidth = mView.getLayoutParams().width;
        viewHeight = mView.getLayoutParams().height;
        // First dock timer; setParams must have run within these 5000 ms.
        mHandler.postDelayed(mRunnable, 5000);

        // Screen width is captured once and used by the dock runnable to choose an edge.
        mScreenWidth = windowManager.getDefaultDisplay().getWidth();
    }

    private int mScreenWidth;
    private Handler mHandler;
    private Activity mActivity;
    private View mView;
    /**
     * 停止操作一段时间后，悬浮窗缩小、半透明并贴靠屏幕边缘
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            editViewSize(false);
            // Docks to the nearer half: on a 1080 px screen, x 400 is at most 540 and goes to 0
            // with the right-facing logo, while x 700 goes to 1080 with the left-facing one.
            if (mParams.x <= mScreenWidth / 2) {
                mParams.x = 0;
                int gbFolatLogoRightId = ResourceUtil.getMipmapId(mActivity, "gb_folat_logo_right");
                mView.setBackgroundResource(gbFolatLogoRightId);
            } else {
                mParams.x = mScreenWidth;
                int gbFolatLogoLeftId = ResourceUtil.getMipmapId(mActivity, "gb_folat_logo_left");
                mView.setBackgroundResource(gbFolatLogoLeftId);
            }
            // Alpha 100 of 255 makes the docked logo translucent.
            mView.getBackground().setAlpha(100);
            // This blocks a layout update after removeFloatWindowSmall has run.
            if (!isStopUpdate) {
                windowManager.updateViewLayout(FloatWindowSmall.this, mParams);
            }
        }
    };

    /**
     * Sets the width to 90 px for the active state and 45 px for the docked state, on both the
     * inner view and the window params; the window takes its new width on the next
     * updateViewLayout.
     */
    private void editViewSize(boolean state) {
        LayoutParams lp = (LayoutParams) mView.getLayoutParams();
        //true 为点击状态
        if (state) {
            lp.width = 90;
            mParams.width = 90;
        } else {
            lp.width = 45;
            mParams.width = 45;
        }
        mView.setLayoutParams(lp);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 手指按下时，记录按下时偏移坐标
                xInView = event.getX();
                yInView = event.getY();
                xDownInScreen = event.getRawX();
                // Raw y minus the status bar height keeps every stored screen y in the same frame
                // the window y is set in.
                yDownInScreen = event.getRawY() - getStatusBarHeight();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                // 手指移动时，记录当前手指位置在屏幕上的坐标值
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();

                // 手指移动时，更新小悬浮窗的位置
                editViewSize(true);
                // While dragging, the button returns to full width and full opacity with the plain
                // logo.
                mView.getBackground().setAlpha(255);
                mView.setBackgroundResource(ResourceUtil.getMipmapId(mActivity, "gb_folat_logo"));

                // The dock timer is cancelled during a drag and posted again on release.
                mHandler.removeCallbacks(mRunnable);
                updateViewPosition();
                break;
            case MotionEvent.ACTION_UP:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                // Casting truncates toward zero: a press at x 100 and a release at 108.7 give 8,
                // which is within the 10 px tap range.
                int xMoveDistance = (int) (xInScreen - xDownInScreen);
                int yMoveDistance = (int) (yInScreen - yDownInScreen);
                // 手指离开屏幕时，横纵移动距离都在10像素以内，则视为触发了单击事件。
                boolean xState = xMoveDistance <= 10 && xMoveDistance >= -10;
                boolean yState = yMoveDistance <= 10 && yMoveDistance >= -10;
                boolean change = true;
                if (xState && yState) {
                    change = false;
                }
                if (!change) {
                    // A tap toggles the big window rather than only opening it.
                    openBigWindow();
                } else if (!FloatWindowManager.isOpenShow()) {
                    // After a drag, the 5 s dock timer restarts, unless the big window is shown.
                    mHandler.postDelayed(mRunnable, 5000);
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }


    /**
     * Pixel sizes used only in openBigWindow to keep the big panel on screen; HEIGHT_OFFSET serves
     * both as the vertical margin and as part of the leftward shift.
     */
    private static final int SMALL_WIDTH = 150;
    private static final int BIG_WIDTH = 540;
    private static final int WIDTH_OFFSET = 10;
    private static final int HEIGHT_OFFSET = 100;
    /**
     * 设置小悬浮窗的参数
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    /**
     * 将小悬浮窗的位置更新为当前手指的位置。
     */
    private void updateViewPosition() {
        // Subtracting the press offset inside the view keeps the finger on the same spot: a press
        // at (20, 30) in the view with the finger at (500, 800) gives x 480 and y 770. While the
        // big window is shown the params still change, but the window is not moved.
        mParams.x = (int) (xInScreen - xInView);
        mParams.y = (int) (yInScreen - yInView);
        if (!FloatWindowManager.isOpenShow()) {
            windowManager.updateViewLayout(this, mParams);
        }
    }

    /**
     * 打开大悬浮窗；大悬浮窗已显示时则将其关闭。
     */
    private void openBigWindow() {
        //大悬浮窗已显示
        if (FloatWindowManager.isOpenShow()) {
            // Closing the big window restarts the dock timer.
            FloatWindowManager.removeBigWindow(getContext());
            mHandler.postDelayed(mRunnable, 5000);
        } else {
            editViewSize(true);
            mView.getBackground().setAlpha(255);
            mHandler.removeCallbacks(mRunnable);
            int screenHeight = windowManager.getDefaultDisplay().getHeight();
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            //对超出边界做处理
            if (mParams.x >= (screenWidth - BIG_WIDTH) - SMALL_WIDTH) {
                mParams.x = (screenWidth - BIG_WIDTH) - WIDTH_OFFSET - SMALL_WIDTH;
            }
            // y is kept at least 100 px from the top and at most 100 px above the screen height.
            if (mParams.y <= HEIGHT_OFFSET) {
                mParams.y = HEIGHT_OFFSET;
            } else if (mParams.y > screenHeight - HEIGHT_OFFSET) {
                mParams.y = screenHeight - HEIGHT_OFFSET;
            }
            // Continuing the example with a viewWidth of 90, x 380 becomes 380 − 90 − 100 = 190.
            mParams.x = mParams.x - viewWidth - HEIGHT_OFFSET; // 向左偏移，为大悬浮窗留出位置

            //改变大小窗
            windowManager.updateViewLayout(this, mParams);

            // This clamp runs after the small window has been placed, so it only affects where the
            // big window is created.
            if (mParams.x <= 0) {
                mParams.x = 0 + 10;
            }
            // The big window is created at x + viewWidth, shifted by -15 and y by -48; the small
            // window's own params keep its place.
            int bigX = mParams.x - 5 - 10;
            int bigY = mParams.y - 32 - 16;
            if (mActivity != null) {
                // Continuing the example, x 190 gives bigX 175 and the big window at 175 + 90 =
                // 265.
                FloatWindowManager.createBigWindow(getContext(), bigX + viewWidth, bigY);
            }
        }
    }

    /**
     * 获取状态栏高度。
     *
     * @return 返回状态栏高度的像素值。
     */
    private int getStatusBarHeight() {
        // Same static cache as the panel's lookup: 0 means not found yet, so a failed reflection
        // lookup prints the trace, returns 0 and is tried again on the next call.
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    //悬浮窗移除时停止定时器
    public void removeFloatWindowSmall() {
        // Setting the flag stops any later run of the dock runnable from updating the window, and
        // removeCallbacks drops the pending run.
        isStopUpdate = true;
        mHandler.removeCallbacks(mRunnable);
    }
}
