/*
 * Builds the expanded floating panel shown when the small floating button is opened, inflating its
 * layout by resource name and attaching a click handler to each entry. The constructor reads the
 * stored login values once, picks the account icon from the tourist flag, records the panel's
 * declared size in static fields, adjusts the layout in Google mode, and attaches the listeners
 * last. Each listener launches an activity on the host Activity, calls into the SDK singleton, or
 * closes both floating windows through FloatWindowManager. The customer service and third-party
 * pay entries check the singleton's roleName first and show a toast when it is null.
 */
package com.nortalio.sdk.usersystem.floatwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.customerservice.CustomerActivity;
import com.nortalio.sdk.other.NortalioFansActivity;
import com.nortalio.sdk.other.NortalioThirdPayActivity;
import com.nortalio.sdk.usersystem.BaseFragment;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.nortalio.sdk.util.CustomerToast;
import com.nortalio.sdk.util.ResourceUtil;
import com.nortalio.sdk.util.ShareFileUtil;

import java.lang.reflect.Field;

/**
 * 浮窗点击后显示类
 *
 */
public class FloatWindowOpen extends LinearLayout {
    /**
     * 记录大悬浮窗的宽度
     */

    public static int viewWidth;

    /**
     * 记录大悬浮窗的高度
     */
    public static int viewHeight;

    /**
     * 记录系统状态栏的高度
     */
    private static int statusBarHeight;

    /**
     * 隐藏悬浮窗按钮
     */
    private Button btnHideWindow;

    /**
     * 客服中心悬浮窗二级页面
     */
    private RelativeLayout layCustomerServices;

    /**
     * 账号管理 二级页面
     */
    private RelativeLayout layAccountManager;

    /**
     * 账号管理图标
     */
    private ImageView imgAccountInfo;

    /**
     * 公告信息 二级页面
     */
    private RelativeLayout layNoticeInfo;

    /**
     * 粉丝官网 二级页面
     */
    private RelativeLayout layFansSite;

    /**
     * 第三方支付页面
     */
    private RelativeLayout layThirdpay;

    /**
     * 修改登录密码
     */
    private RelativeLayout layUpdatePassword;

    /**
     * 个人信息
     */
    private RelativeLayout layPersonalInfo;

    /**
     * 显示用户名
     */
    private TextView txtUserName;

    /**
     * 登出
     */
    private Button btnLogout;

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
     * 手指按下时在悬浮窗的View上的横坐标的值
     */
    private float xInView;

    /**
     * 手指按下时在悬浮窗的View上的纵坐标的值
     */
    private float yInView;

    /**
     * Host Activity cast from the constructor's context and used for stored values, toasts and
     * intents, so the context passed in must be an Activity or the cast throws.
     */
    private Activity activity;

    /**
     * 是否登入的是试玩账户
     */
    private boolean isLoginTourist = false;

    public FloatWindowOpen(final Context context) {
        super(context);
        activity = (Activity) context;
        // The tourist flag is read only here, so a login change after construction is seen only by
        // a newly built panel.
        if (ShareFileUtil.getSingleString(activity, "pwd").equals("is_tourist_login")) {
            isLoginTourist = true;
        }

        // Layout and view ids are looked up by name at runtime, so renaming a resource breaks the
        // lookup at run time rather than at compile time.
        LayoutInflater.from(context).inflate(getResId(context, "layout", "game_boss_float_open"), this);
        btnLogout = (Button) findViewById(getResId(context, "id", ("btn_float_logout")));
        btnHideWindow = (Button) findViewById(getResId(context, "id", ("btn_hide_window")));
        txtUserName = (TextView) findViewById(getResId(context, "id", ("txt_float_user_name")));
        layCustomerServices = (RelativeLayout) findViewById(getResId(context, "id", ("lay_float_customer_services")));
        layAccountManager = (RelativeLayout) findViewById(getResId(context, "id", ("lay_float_account_manager")));
        imgAccountInfo = (ImageView) findViewById(getResId(context, "id", ("img_account_manager")));
        layNoticeInfo = (RelativeLayout) findViewById(getResId(context, "id", ("lay_float_notice_info")));
        layThirdpay = (RelativeLayout) findViewById(getResId(context, "id", ("lay_float_thirdpay_site")));
        layFansSite = (RelativeLayout) findViewById(getResId(context, "id", ("lay_float_fans_site")));

        //设置显示用户名
        txtUserName.setText(ShareFileUtil.getSingleString(activity, "user_name"));

        // Tourists get a different account icon, matching the account entry that sends them to the
        // login screen instead of personal info.
        if (isLoginTourist) {
            imgAccountInfo.setImageResource(ResourceUtil.getMipmapId(context, "gb_account_manager_bg"));
        } else {
            imgAccountInfo.setImageResource(ResourceUtil.getMipmapId(context, "gb_account_info"));
        }

        // The static sizes come from the layout params declared in the layout, not a measured
        // size, since no layout pass has run yet; each new panel overwrites them.
        mView = findViewById(getResId(context, "id", ("gb_float_open_layout")));
        viewWidth = mView.getLayoutParams().width;
        viewHeight = mView.getLayoutParams().height;

        if (GBSdkAPI.getInstance().getGoogleMode()) {//google 模式下调整悬浮窗布局
            // In Google mode the container's weight sum becomes 2 and the second small box gets 3
            // px top and bottom margins.
            LinearLayout linear_float_box = findViewById(R.id.linear_float_box);
            linear_float_box.setWeightSum(2f);

            LinearLayout linear_float_smallBox2 = findViewById(R.id.linear_float_smallBox2);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linear_float_smallBox2.getLayoutParams();
            layoutParams.setMargins(0, 3, 0, 3);
            linear_float_smallBox2.setLayoutParams(layoutParams);
        }

        // Listeners are attached last because they dereference the view fields found above.
        clickEvent(context);
    }

    /**
     * Resolves a resource of the given type and name in the host package; getIdentifier returns 0
     * when nothing matches.
     */
    private int getResId(Context context, String type, String name) {
        return getResources().getIdentifier(name, type, context.getPackageName());
    }

    private void clickEvent(final Context context) {

        // A fast repeat tap is ignored; otherwise the SDK logs out and both floating windows are
        // removed.
        btnLogout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!BaseFragment.isFastDoubleClick()) {
                    GBSdkAPI.getInstance().logout();
                    FloatWindowManager.removeSmallWindow(context);
                    FloatWindowManager.removeBigWindow(context);
                }
            }
        });

        btnHideWindow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding asks for confirmation first: cancel only dismisses the dialog, and
                // confirm removes the small and big windows.
                new AlertDialog.Builder(context).setTitle("確認隱藏")
                        .setMessage("隱藏之後再次登入就看得到我嘍").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton("確認", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FloatWindowManager.removeSmallWindow(context);
                        FloatWindowManager.removeBigWindow(context);
                    }
                }).show();
            }
        });

        //客户中心
        layCustomerServices.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null roleName means no game role yet, so only a toast is shown; tourists are
                // told to bind an account, and only bound accounts open the customer activity.
                if (GBSdkAPI.getInstance().roleName != null){
                    if (isLoginTourist) {
                        CustomerToast.showToast(activity, ResourceUtil.getStringId(activity, "gb_bind_account_first"));
                    } else {
                        Intent intent = new Intent();
                        intent.setClass((Activity) context, CustomerActivity.class);
                        ((Activity) context).startActivity(intent);
                    }
                } else {
                    CustomerToast.showToast(activity, "尚未進入遊戲");
                }
            }
        });

        //账号管理
        layAccountManager.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tourists go to the login activity with login_key set to account_manager so that
                // screen can tell where it was opened from; other users get the SDK's personal
                // info call.
                if (!BaseFragment.isFastDoubleClick()) {
                    //游客走注册按钮
                    if (isLoginTourist) {
                        Intent intent = new Intent();
                        intent.setClass((Activity) context, NortalioLoginActivity.class);
                        intent.putExtra("login_key", "account_manager");//利用key去识别从哪个页面跳转过来
                        ((Activity) context).startActivity(intent);
                    } else {
                        GBSdkAPI.getInstance().getPersonalInfo();
                    }

                }
            }
        });

        layNoticeInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!BaseFragment.isFastDoubleClick()) {
                    // Notices are read through the SDK singleton, guarded against fast repeat
                    // taps.
                    GBSdkAPI.getInstance().readNotice();
                }
            }
        });

        layFansSite.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!BaseFragment.isFastDoubleClick()) {
                    // Opens the fans activity on top of the host Activity.
                    Intent intent = new Intent((Activity) context, NortalioFansActivity.class);
                    ((Activity) context).startActivity(intent);
                }
            }
        });

        layThirdpay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The role check comes before the fast-click guard, so a tap without a role always
                // shows the toast.
                if (GBSdkAPI.getInstance().roleName != null){
                    if (!BaseFragment.isFastDoubleClick()) {
                        Intent intent = new Intent((Activity) context, NortalioThirdPayActivity.class);
                        ((Activity) context).startActivity(intent);
                    }
                } else {
                    CustomerToast.showToast(activity, "尚未進入遊戲");
                }
            }
        });

    }

    /**
     * Root panel view from the inflated layout, read once in the constructor for its declared
     * width and height.
     */
    View mView;

    /**
     * 获取状态栏高度。
     *
     * @return 返回状态栏高度的像素值。
     */
    private int getStatusBarHeight() {
        // The height is cached in a static shared by every panel; 0 means not found yet, so a
        // failed reflection lookup prints the stack trace, returns 0 and is tried again on the
        // next call.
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
}
