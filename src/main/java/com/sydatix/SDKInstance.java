/*
 * Adapts the SDKBase plugin contract onto GBSdkAPI. onCreate takes the API singleton, registers
 * mGbCallback and starts initialization. After that, login, logout, pay and game-event calls are
 * posted to the activity's UI thread and forwarded to the SDK. Results come back asynchronously
 * through mGbCallback, which updates the isLogin and isSDKExit flags and reports login, logout and
 * init outcomes to SDKMiddleware as JSON strings. onCreate must run before any forwarding method,
 * because gbSdkAPI is only assigned there; onDestroy unregisters the callback.
 */
package com.sydatix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.InitResult;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.data.GBStatisticsParames;
import com.elvorix.u3dplugins.AppUtils;
import com.elvorix.u3dplugins.SDKBase;
import com.elvorix.u3dplugins.SDKMiddleware;

import java.util.HashMap;

public class SDKInstance extends SDKBase {
    private static final String TAG = "Unity";
    /**
     * Filled from a successful INIT result and stays empty until the SDK finishes initializing.
     */
    String accessToken = "";
    private GBSdkAPI gbSdkAPI;
    Activity activity;
    //用户登录状态
    boolean isLogin = false;
    /**
     * Set by logout("sdkExit") so that the next LOGOUT callback skips the middleware notification;
     * that callback clears it again.
     */
    boolean isSDKExit = false; // 是否正在为 SDK 退出

    int orderCounter = 0;
    //订单号
    String orderId;

    /**
     * Single listener for every asynchronous result from GBSdkAPI; the same instance must be
     * registered in initSDK and unregistered in onDestroy.
     */
    IGBCallback mGbCallback = new IGBCallback() {

        @Override
        public void onError(Exception e) {
            // Errors are only printed, so the middleware gets no reply for a failed request.
            e.printStackTrace();
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onResponse(Result result) {
            switch (result.getType()) {
                case LOGIN:
                    LoginResult loginResult = (LoginResult) result;
                    // Only code 0 counts as success; any other code is just logged and the
                    // middleware is not told.
                    if (loginResult.getCode() == 0) {//登录成功
                        Log.e("loginResult", loginResult.toString());
                        isLogin = true;
                        // Passes uid, token and result 0 as key/value pairs to wrapToJson.
                        SDKMiddleware.onLogin(AppUtils.wrapToJson("uid", loginResult.getUserId(), "token",
                                loginResult.getToken(), "result", 0));
                        AppUtils.logD("On Login success!");
                    } else {
                        Log.e("loginResult", loginResult.toString());
                    }
                    break;
                case LOGOUT:
                    // A logout started with "sdkExit" is not reported to the middleware; one
                    // started with any other ext value is.
                    if (!isSDKExit) {
                        SDKMiddleware.onLogout(AppUtils.wrapToJson("result", 0));
                    }
                    isLogin = false;
                    // Reset here so that later ordinary logouts notify the middleware again.
                    isSDKExit = false; // 退出完毕恢复正常逻辑
                    AppUtils.logD("log out success");
                    break;
                case INIT:
                    InitResult initResult = (InitResult) result;
                    if (initResult.getCode() == 0) {
                        accessToken = initResult.getAccessAoken();
                        Log.e("accessToken", "received");
                        SDKMiddleware.onInitSDK(AppUtils.wrapToJson("result", 0));
                    }
                // INIT has no break and drops into default, which only breaks.
                default:
                    break;
            }
        }
    };

    public SDKInstance(SDKMiddleware middleware) {
        super(middleware);
        // The activity is captured once at construction; every UI-thread post and SDK call later
        // uses this instance.
        activity = middleware.currentActivity();
    }

    @Override
    public int getPayType() {
        // Reported to the middleware; SDKInstanceNormal returns 0 for the same query.
        return 1;
    }

    @Override
    public int getLoginType() {
        return 1;
    }


    @Override
    public void onCreate() {
        // Initialization runs here, not in init(String), which does nothing in this class.
        initSDK();

    }

    @Override
    public void init(String params) {
    }

    //SDK的initSDK入口

    private void initSDK() {
        gbSdkAPI = GBSdkAPI.getInstance();
        // Registration happens before init so the INIT result reaches mGbCallback.
        gbSdkAPI.registeredCallback(mGbCallback);
        init();
    }

    private void init() {

        gbSdkAPI.setGoogleMode(true);

        // The outcome arrives later as an INIT result in mGbCallback, which then calls
        // SDKMiddleware.onInitSDK.
        gbSdkAPI.init(activity, "YOUR_APP_ID", "YOUR_APP_KEY", "JYW", "YOUR_RSA_PUBLIC_KEY", 0);
    }

    //获取渠道
    @Override
    public String getChannelInfo() {
        // The channel is a fixed value and does not depend on params.
        return AppUtils.wrapToJson("channelName", "hk");
    }

    //用户登录
    @Override
    public void login(final String params) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // isLogin is set only by a successful LOGIN and cleared by LOGOUT, so repeated
                    // calls during a session do nothing.
                    if (!isLogin) {
                        gbSdkAPI.login();
                    }
                }
            });

        } catch (Exception e) {
            // This catch covers only posting the Runnable; anything thrown inside run() happens
            // later on the UI thread and is not caught here.
            e.printStackTrace();
        }
    }

    //  用户登出
    @Override
    public void logout(final String ext) {
        AppUtils.logD("lgout");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ext must not be null. "sdkExit" in any letter case, for example "SDKEXIT", marks
                // the logout as an exit.
                if (ext.equalsIgnoreCase("sdkExit")) {
                    isSDKExit = true;
                }
                gbSdkAPI.logout();
            }
        });
    }

    //切换账号
    @Override
    public void changeAccount(String params) {

    }

    //客户端调用结束游戏
    @Override
    public void exit(String params) {

    }


    //SDK 退出游戏客户端
    @Override
    public void didExit(String params) {
        // Passes "" so isSDKExit stays false and the LOGOUT callback still notifies the
        // middleware.
        logout("");
        AppUtils.logD("client manual did exit");
    }

    //获取gameEvent事件
    @Override
    public void emitGameEvent(final String params) {
        HashMap<String, Object> args = AppUtils.jsonToMap(params);
        // params must hold a numeric "method": 0 reports entering the game, 1 reports a level
        // event, and other values do nothing. Non-numeric text throws NumberFormatException.
        submitRole(args, Integer.parseInt(args.get("method").toString()));
    }

    //上报用户数据
    private void submitRole(final HashMap<String, Object> args, final int method) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All four keys are read for every method value; a missing key throws on the UI
                // thread.
                String roleId = args.get("roleId").toString();
                String roleName = args.get("roleName").toString();
                String roleLevel = args.get("roleLevel").toString();
                String serverId = args.get("serverId").toString();
                if (method == 0) {
                    GBStatisticsParames statisticsParams = new GBStatisticsParames();
                    statisticsParams.setRoleName(roleName);
                    statisticsParams.setRoleId(roleId);
                    statisticsParams.setServerId(serverId);
                    statisticsParams.setRoleLevel(roleLevel);
                    gbSdkAPI.doEnterGame(statisticsParams);

                } else if (method == 1) {
                    // roleLevel must be integer text for level events.
                    int levelInt = Integer.parseInt(roleLevel);
                    // Integer division picks level 6 or any level from 60 to 69. For example,
                    // 65/10 = 6 matches, while 16/10 = 1 does not.
                    if (levelInt == 6 || ((levelInt / 10) == 6)) {
                        gbSdkAPI.logAchievedLevelEvent(roleLevel);
                    }
                }
            }
        });
    }

    //调用支付接口
    @Override
    public void pay(final String params) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                HashMap<String, Object> args = AppUtils.jsonToMap(params);
                String serverId = args.get("serverId").toString();
                String productId = args.get("productId").toString();
                String productName = args.get("productName").toString();
                String amount = args.get("amount").toString();
                String orderId = args.get("orderId").toString();
                // The local orderId shadows the field, so the outer instance is named explicitly.
                SDKInstance.this.orderId = orderId;
                String roleName = args.get("roleName").toString();
                String ext = args.get("EXT").toString();
                Log.d("Unity3d", "ext str:" + ext + "   product id:" + productId);
                // These Bundle keys are what GBSdkAPI.pay receives. roleLevel is always "1"
                // whatever the input, and the order number comes from the field set above.
                Bundle bundle = new Bundle();
                //充值的金额
                bundle.putString("amount", amount);
                //服务器ID
                bundle.putString("serverId", serverId);
                //角色名称
                bundle.putString("roleName", roleName);
                //角色等级
                bundle.putString("roleLevel", String.valueOf(1));
                //调试模式
                bundle.putBoolean("debug_mode", false);
                //商品ID
                bundle.putString("sku", productId);
                //商品名称
                bundle.putString("productName", productName);
                //订单号
                bundle.putString("orderNumber", SDKInstance.this.orderId);
                //透传参数
                bundle.putString("payextinfo", ext);
                // mGbCallback handles only LOGIN, LOGOUT and INIT, so any other result type for
                // this payment is ignored.
                gbSdkAPI.pay(bundle);
            }
        });
    }

    //处理keyDown事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Checking for a repeat count of 0 means holding Back opens the exit dialog once;
        // returning true consumes the key.
        if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
            gbSdkAPI.showExitDialog(activity);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops later results from reaching a destroyed instance.
        gbSdkAPI.unregisteredCallback(mGbCallback);
    }
}
