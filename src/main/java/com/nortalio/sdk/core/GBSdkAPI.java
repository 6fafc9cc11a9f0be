/*
 * A singleton front end that a game calls for setup, login, payment, analytics events, floating
 * windows and runtime permissions, with most network work handed to the GBHttpHelper singleton.
 * init stores credentials; login, pay, doEnterGame and the event methods check GBHttpHelper's
 * gameCode and isLogin flags before acting. Outcomes reach the game through the static listener
 * list via notifyChanged and notifyChangeError. mActivity is shared state: init, commonLogin,
 * onPause, onResume and appleSelfPermission each replace it, and toasts, intents and dialogs use
 * it. Two daemon timers run in the background: a three-second pay-click lock and a periodic token
 * refresh.
 */
package com.nortalio.sdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.appevents.AppEventsLogger;
import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.GBConstants;
import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.callback.PayResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.data.GBAppsFlyer;
import com.nortalio.sdk.data.GBStatisticsParames;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.log.GBLog;
import com.nortalio.sdk.other.NortalioDialog;
import com.nortalio.sdk.other.NortalioFBID;
import com.nortalio.sdk.other.NortalioThirdPayActivity;
import com.nortalio.sdk.payment.NortalioPayActivity;
import com.nortalio.sdk.usersystem.AgreeActivity;
import com.nortalio.sdk.usersystem.BaseFragment;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.nortalio.sdk.usersystem.floatwindow.FloatWindowManager;
import com.nortalio.sdk.util.CustomerToast;
import com.nortalio.sdk.util.PermissionFloatWindowUtils;
import com.nortalio.sdk.util.ResourceUtil;
import com.nortalio.sdk.util.ShareFileUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GBSdkAPI implements IGBSdkAPICore {

    /**
     * Created lazily by getInstance; the private constructor means this is the only instance.
     */
    private static GBSdkAPI instance;
    /**
     * Static, so notifyChanged can reach it without an instance; add does not check for
     * duplicates, so a callback registered twice is called twice per result.
     */
    private static ArrayList<IGBCallback> mListeners = new ArrayList<>();
    /**
     * Assigned in init and again in logout; pay, verifyOrder, commonLogin, login, doEnterGame and
     * the event methods dereference it, so init must have run first.
     */
    private GBHttpHelper httpHelper;
    public Activity mActivity;
    public String mClientId;
    public String mClientSecret;
    public String gameCode;
    public String imgName;
    public String roleName;
    public String serverId;
    public String roleID;
    public String roleLevel;
    public String payKey;
    /**
     * Selects the host returned by getMainUrl: 0, 1 or 2; any other value gets the same host as 0.
     */
    public int target;
    /**
     * Chooses the pay path: true takes the order-id flow, false opens NortalioThirdPayActivity;
     * defaults to true.
     */
    private Boolean isGoogleMode = true;
    private IGBCallback payCallback;
    public String facebookID;
    /**
     * Built by showPayErrorMsg and read later by that dialog's copy button.
     */
    public String payErrorCopyMsg;
    /**
     * Created as a daemon Timer (argument true), so its thread does not keep the process alive;
     * pay schedules PayUnlockTimerTask on it.
     */
    Timer timer = new Timer(true);
    /**
     * False from the moment pay passes its init check until PayUnlockTimerTask sets it back three
     * seconds later.
     */
    Boolean isCnPay = true;
    /**
     * Replaced, not reused, in doRefreshToken, because a cancelled Timer cannot schedule new
     * tasks.
     */
    Timer refreshTokenTimer = new Timer(true);
    /**
     * Token refresh interval in seconds; 0 means doRefreshToken falls back to 1500 seconds.
     */
    public int refreshTime;
    public int countOfVerifyOrder;
    public GBAppsFlyer gbAppsFlyer;
    public AppEventsLogger logger;
    /**
     * Result of the most recent overlay-permission check made by hideFloatView, showFloatView2 or
     * onResume.
     */
    public boolean checkResult;
    /**
     * Stored by appleSelfPermission so doPermission, which may run later from a dialog click,
     * knows what to request.
     */
    public String[] permissions;

    private GBSdkAPI() {
    }

    /**
     * Synchronized so two threads calling it first at the same time still create only one
     * instance.
     */
    public synchronized static GBSdkAPI getInstance() {
        if (instance == null) {
            instance = new GBSdkAPI();
        }
        Log.d("CH_log", "\u83b7\u5f97GBSdkAPI");
        return instance;
    }

    public void setGoogleMode(Boolean isGoogleMode) {
        Log.d("CH_log", "setGoogleMode : " + isGoogleMode);
        this.isGoogleMode = isGoogleMode;
    }

    public Boolean getGoogleMode() {
        return isGoogleMode;
    }

    public void registeredCallback(IGBCallback callback) {
        Log.d("CH_log", "GBSdkAPI_registeredCallback");
        mListeners.add(callback);
    }

    /**
     * Matches by reference (==) and removes at most the first matching entry; a callback added
     * twice stays registered once after one call.
     */
    public void unregisteredCallback(IGBCallback callback) {
        synchronized (mListeners) {
            for (Iterator<IGBCallback> iterator = mListeners.iterator(); iterator.hasNext(); ) {
                IGBCallback next = iterator.next();
                if (next == callback) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    // Logout
    public void logout() {
        GBLog.i("invoke:logout");
        Log.d("CH_log", "GBSdkAPI_logout");
        if (mActivity != null) {
            if (httpHelper != null) {
                httpHelper.isLogin = false;
            }
            hideFloatView(mActivity);
            ShareFileUtil.cleanValue(mActivity);
            Result result = new Result();
            result.setMessage("logout success");
            result.setStatus("success");
            result.setType(GBConstants.GBCallbackType.LOGOUT);
            result.setCode(0);
            notifyChanged(result);

            // Re-runs initRequest with the credentials saved by init, so a later login works
            // without the game calling init again.
            httpHelper = GBHttpHelper.getInstance();
            httpHelper.initRequest(mActivity, mClientId, mClientSecret, gameCode, payKey);
        }
    }

    /**
     * Listeners run synchronously on the caller's thread, in registration order, while the list's
     * lock is held.
     */
    public static void notifyChanged(Result result) {
        synchronized (mListeners) {
                for (IGBCallback listener : mListeners) {
                    listener.onResponse(result);
                    Log.d("CH_log", "GBSdkAPI_result:" + result);
                }
            }
        }


    /**
     * Same delivery as notifyChanged, but each listener's onError receives the exception.
     */
    public static void notifyChangeError(Exception e) {
        synchronized (mListeners) {
                for (IGBCallback listener : mListeners) {
                    listener.onError(e);
                    Log.d("CH_log", "GBSdkAPI_error:" + e);
                }
            }
        }


    /**
     * In mode true, the call must pass four gates in order: GBHttpHelper's gameCode is set, the
     * click lock is open, and mActivity and login are present. It then refreshes the token,
     * requests an order id, and only on code 0 opens NortalioPayActivity with the caller's bundle.
     * In mode false, it opens NortalioThirdPayActivity once a role name exists.
     */
    public void pay(final Bundle bundle) {
        if (getInstance().getGoogleMode()) {
            if (GBHttpHelper.getInstance().gameCode == null) {
                CustomerToast.showToast(mActivity, "\u5c1a\u672a\u521d\u59cb\u5316");
                return;
            }
            if (!isCnPay) {
                CustomerToast.showToast(mActivity, "\u8acb\u52ff\u9023\u7e8c\u9ede\u64ca");
                return;
            }

            // Blocks repeated pay requests for three seconds
            isCnPay = false;
            Log.d("CH_log", "GBSdkAPI_pay");
            timer.schedule(new PayUnlockTimerTask(), 3000);

            if (mActivity != null) {
                if (!httpHelper.isLogin) {
                    Log.d("CH_log", "httpHelper is not login");
                    CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_login_first"));
                    return;
                }
                // Reads the shared PayResult instance rather than the result argument; code 0
                // there means an order id was issued.
                payCallback = new IGBCallback() {
                    @Override
                    public void onResponse(Result result) {
                        Log.d("CH_log", "getGooglePlayOrderIdRequest onResponse");

                        PayResult inStance = PayResult.getInStance();
                        if (inStance.getCode() == 0) {
                            Intent intent = new Intent();
                            // Writes into the caller's own bundle, so the pay activity gets the
                            // game's extras plus the order id and the role fields added below.
                            bundle.putString("nortalio_orderId", inStance.getNortalioOrderId());
                            intent.putExtras(bundle);
                            intent.setClass(mActivity, NortalioPayActivity.class);
                            mActivity.startActivity(intent);
                        } else {
                            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_get_heima_oriderid_fail"));
                            // On a non-zero code the shared PayResult is tagged PAY and forwarded
                            // to listeners as is.
                            inStance.setType(GBConstants.GBCallbackType.PAY);
                            notifyChanged(inStance);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        Log.d("CH_log", "getGooglePlayOrderIdRequest onError");

                        CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_get_heima_oriderid_fail"));
                        PayResult inStance = PayResult.getInStance();
                        // Failures in the order request are reported to listeners as PAY with code
                        // 2 and status Failure.
                        inStance.setCode(2);
                        inStance.setMessage("\u8fd4\u56de\u5931\u8d25");
                        inStance.setStatus("Failure");
                        inStance.setType(GBConstants.GBCallbackType.PAY);
                        notifyChanged(inStance);
                    }
                };

                // Values saved by doEnterGame; they are null if it was never called. They are
                // added before the token request, so the bundle is complete when the order request
                // sends it.
                bundle.putString("roleId", roleID);
                bundle.putString("roleName", roleName);
                bundle.putString("serverId", serverId);
                bundle.putString("roleLevel", roleLevel);

                // The token is refreshed before every order request, and the order is requested
                // only when the refresh returns code 0. doRefreshToken then restarts the periodic
                // refresh from this moment.
                GBHttpHelper.getInstance().refreshTokenRequest(new IGBCallback() {
                    @Override
                    public void onResponse(Result result) {
                        if (result.getCode() != 0) {
                            CustomerToast.showToast(mActivity, "\u7372\u53d6token\u6709\u8aa4");
                        } else {
                            Log.d("CH_log", "getGooglePlayOrderIdRequest");
                            httpHelper.getGooglePlayOrderIdRequest(bundle, payCallback);

                            doRefreshToken();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        CustomerToast.showToast(mActivity, "\u7372\u53d6token\u6709\u8aa4");
                    }
                });
            }
        } else {
            // This path uses BaseFragment.isFastDoubleClick as its double-tap guard instead of
            // isCnPay, and needs roleName set by doEnterGame.
            if (GBSdkAPI.getInstance().roleName != null) {
                if (!BaseFragment.isFastDoubleClick()) {
                    Intent intent = new Intent(mActivity, NortalioThirdPayActivity.class);
                    mActivity.startActivity(intent);
                }
            } else {
                CustomerToast.showToast(mActivity, "\u5c1a\u672a\u9032\u5165\u904a\u6232");
            }
        }
    }

    public void verifyOrder(IGBCallback callback) {
        Log.d("CH_log", "verifyOrder");

        // Each verification starts with the counter at zero before the request is sent.
        countOfVerifyOrder = 0;
        httpHelper.verifyOrderRequest(callback);
    }

    @Override
    public void commonLogin(Activity mActivity, String userName, String userPassWord) {
        Log.d("CH_log", "GBSdkAPI_Login");
        this.mActivity = mActivity;
        if (this.mActivity != null) {
            try {
                if (httpHelper.accessToken != null) {
                    httpHelper.commonLoginRequest(this.mActivity, userName.trim(), userPassWord.trim());
                } else {
                    Log.d("CH_log", "GBSdkAPI_error:\u5c1a\u672aINIT");
                }
            } catch (Exception e) {
                LoginResult result = new LoginResult();
                result.setType(GBConstants.GBCallbackType.LOGIN);
                result.setLoginType(1);
                result.setStatus("fail");
                result.setCode(2);
                result.setMessage("\u5c1a\u672a\u8a8d\u8b49");
                notifyChanged(result);
                Log.d("CH_log", "GBSdkAPI_error:" + e);
            }
        }
    }

    // Login; an already logged-in member is logged out instead
    public void login() {
        GBLog.i("invoke:login");
        Log.d("CH_log", "GBSdkAPI_login");
        if (mActivity != null) {

            // Calling login while logged in only logs out and returns, so the game must call login
            // again to show the login screen.
            if (GBHttpHelper.getInstance().isLogin) {
                Log.d("CH_log", "\u6703\u54e1\u5df2\u767b\u5165 GBHttpHelper.getInstance().isLogin : "+GBHttpHelper.getInstance().isLogin);
                getInstance().logout();
                return;
            }

            if (GBHttpHelper.getInstance().gameCode == null) {
                CustomerToast.showToast(mActivity, "\u5c1a\u672a\u521d\u59cb\u5316");
                return;
            }

            // When the helper has finished its init, login opens NortalioLoginActivity with
            // login_key "login", the same activity that readNotice and updatePassword open with
            // other keys. Otherwise a retry dialog re-runs initRequest with the stored
            // credentials, and it does not open the login screen afterward.
            if (httpHelper.isInit) {
                Intent intent = new Intent();
                intent.setClass(mActivity, NortalioLoginActivity.class);
                intent.putExtra("login_key", "login");
                mActivity.startActivity(intent);
            } else {
                new NortalioDialog(mActivity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        GBHttpHelper.getInstance().initRequest(mActivity, GBSdkAPI.getInstance().mClientId, GBSdkAPI.getInstance().mClientSecret, GBSdkAPI.getInstance().gameCode, GBSdkAPI.getInstance().payKey);
                    }
                }, "\u63d0\u9192", "\u7db2\u8def\u7570\u5e38\uff0c\u8acb\u6aa2\u67e5\u7db2\u8def\u72c0\u614b", "\u91cd\u8a66", "").show();
            }
        }
    }

    @Override
    public boolean isInit() {
        return false;
    }

    // Shows the agreement screen
    public void agreeShow() {
        GBLog.i("invoke:agree");
        Log.d("CH_log", "GBSdkAPI_agree");

        if (mActivity != null) {
            Intent intent = new Intent();
            intent.setClass(mActivity, AgreeActivity.class);
            mActivity.startActivity(intent);
        }
    }


    /**
     * Uses mActivity without a null check, so it needs init or a lifecycle call to have set it.
     */
    public void readNotice() {
        Intent intent = new Intent(mActivity, NortalioLoginActivity.class);
        intent.putExtra("login_key", "notice");
        mActivity.startActivity(intent);
    }


    public void getPersonalInfo() {
        httpHelper.personalInfoRequest(mActivity);
    }

    public void updatePassword() {
        Intent intent = new Intent(mActivity, NortalioLoginActivity.class);
        intent.putExtra("login_key", "update_password");
        mActivity.startActivity(intent);
    }


    /**
     * Cancelling and recreating the timer keeps repeated calls from stacking several refresh
     * schedules. The first run and the period are both refreshTime × 1000 ms, so the default 1500
     * s gives 1,500,000 ms (25 minutes). refreshTime must stay at or below 2147483, or the int
     * product turns negative and Timer.schedule rejects it.
     */
    public void doRefreshToken() {
        Log.d("CH_log", "doRefreshToken");

        refreshTokenTimer.cancel();
        refreshTokenTimer = new Timer(true);

        if (refreshTime == 0) {
            refreshTime = 60 * 25;
            Log.d("CH_log", "refreshTime = 60 *25");
        }
        refreshTokenTimer.schedule(new RefreshTokenTimerTask(), refreshTime * 1000, refreshTime * 1000);
    }

    // Initialization
    @Override
    public void init(Activity mActivity, String gameId, String gameKey, String gameCode, String payKey, int target) {
        Log.d("CH_log", "GBSdkAPI_init");
        this.mActivity = mActivity;
        if (this.mActivity != null) {
            this.gameCode = gameCode;
            this.mClientId = gameId;
            this.mClientSecret = gameKey;
            this.payKey = payKey;
            this.target = target;
            httpHelper = GBHttpHelper.getInstance();
            GBHttpHelper.getInstance().getSomethingBeforeInit();
        }
    }

    /**
     * Returns false before init, because httpHelper is still null then.
     */
    public boolean isLogin() {
        if (httpHelper != null) {
            return httpHelper.isLogin;
        } else
            return false;

    }


    public void logAchievedAppEvent() {
    }

    /**
     * Pauses gbAppsFlyer only if it has been assigned, then hides the floating windows.
     */
    public void onPause(Activity activity) {
        Log.d("CH_log", "GBSdkAPI_onPause");
        mActivity = activity;
        if( gbAppsFlyer != null){
            gbAppsFlyer.onPause();
        }

        hideFloatView(mActivity);
    }

    /**
     * The role fields are stored before any check, so pay uses them even when this call then
     * returns early. The server id is pushed only after init, login, and non-empty roleName and
     * serverId have all been checked.
     */
    public void doEnterGame(GBStatisticsParames gbStatisticsParames) {
        GBLog.i("invoke:doEnterGame");
        Log.d("CH_log", "GBSdkAPI_doEnterGame");
        this.roleID = gbStatisticsParames.getRoleId();
        this.roleName = gbStatisticsParames.getRoleName();
        this.serverId = gbStatisticsParames.getServerId();
        this.roleLevel = gbStatisticsParames.getRoleLevel();

        if (GBHttpHelper.getInstance().gameCode == null) {
            CustomerToast.showToast(mActivity, "\u5c1a\u672a\u521d\u59cb\u5316");
            return;
        }

        if (!httpHelper.isLogin) {
            Log.d("CH_log", "httpHelper is not login");
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_login_first"));
            return;
        }

        if (roleName == null || roleName.equals("")) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_role_name_error"));
            return;
        }

        if (serverId == null || serverId.equals("")) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_server_id_error"));
            return;
        }

        httpHelper.pushServerIdRequest(serverId);

    }

    // Role creation
    public void logCreateRoleEvent() {
        if (GBHttpHelper.getInstance().gameCode == null) {
            CustomerToast.showToast(mActivity, "\u5c1a\u672a\u521d\u59cb\u5316");
            return;
        }

        if (!httpHelper.isLogin) {
            Log.d("CH_log", "httpHelper is not login");
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_login_first"));
            return;
        }

        // A new logger is created on each call from the current mActivity and kept in the public
        // field. logFirstUserTypeEvent and logFirstPurchase reuse whatever logger that field
        // holds.
        logger = AppEventsLogger.newLogger(mActivity);
        logger.logEvent("FBSDKAppEventNameCreateRole");

        // gbAppsFlyer is never assigned in this class, so the caller must set the public field
        // before any event method that uses it.
        gbAppsFlyer.doGBCreateRole();
    }

    // First login, by login type
    public void logFirstUserTypeEvent(int loginType) {
        Log.d("CH_log", "logFirstUserTypeEvent :" + loginType);
        switch (loginType) {
            case 1:
                logger.logEvent("FBSDKAppEventNameFirstUserType_Normal");
                gbAppsFlyer.doGBFirstUserType("normal");
                break;
            case 2:
                logger.logEvent("FBSDKAppEventNameFirstUserType_Facebook");
                gbAppsFlyer.doGBFirstUserType("facebook");
                break;
            case 3:
                logger.logEvent("FBSDKAppEventNameFirstUserType_Normal");
                gbAppsFlyer.doGBFirstUserType("normal");
                break;
            case 4:
                logger.logEvent("FBSDKAppEventNameFirstUserType_Guest");
                gbAppsFlyer.doGBFirstUserType("guest");
                break;
        }
    }


    // Level achieved
    public void logAchievedLevelEvent(String achievedLevel) {
        if (GBHttpHelper.getInstance().gameCode == null) {
            CustomerToast.showToast(mActivity, "\u5c1a\u672a\u521d\u59cb\u5316");
            return;
        }

        if (!httpHelper.isLogin) {
            Log.d("CH_log", "httpHelper is not login");
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_login_first"));
            return;
        }

        logger = AppEventsLogger.newLogger(mActivity);
        // The level is appended to the event name, so "5" logs FBSDKAppEventNameAchievedLevel_5.
        logger.logEvent("FBSDKAppEventNameAchievedLevel_" + achievedLevel);

        gbAppsFlyer.doGBAchievedLevel(achievedLevel);
    }

    // Purchase
    public void logPurchase(String price, int quantity) {
        // Runs no init or login checks and sends no AppEventsLogger event; only gbAppsFlyer
        // records the purchase.
        gbAppsFlyer.doGBPurchase(price, quantity);
    }

    // First purchase
    public void logFirstPurchase() {
        logger.logEvent("FBSDKAppEventNameFirstPurchase");
        gbAppsFlyer.doGBFirstPurchase();
    }

    /**
     * Same pattern as logFirstPurchase: one logger event from the field and one gbAppsFlyer call,
     * with no checks.
     */
    public void logFirstPurchase5000() {
        logger.logEvent("FBSDKAppEventNamePurchase5000");
        gbAppsFlyer.doGBFirstPurchase5000();
    }

    public void logFirstPurchase10000() {
        logger.logEvent("FBSDKAppEventNamePurchase10000");
        gbAppsFlyer.doGBFirstPurchase10000();
    }


    /**
     * Only writes the parameters to the log.
     */
    public void doSubmitPayInfo2(GBStatisticsParames gbStatisticsParames) {
        Log.d("CH_log", "GBSdkAPI_doSubmitPayInfo: " + gbStatisticsParames.toString());
    }

    // Removes the floating windows
    public void hideFloatView(Activity activity) {
        // From API 24 the windows are removed only when the overlay check passes; below that they
        // are always removed. The check uses mActivity, while removal uses the activity argument.
        Log.d("CH_log", "hideFloatView");
        checkResult = PermissionFloatWindowUtils.getInstance().checkCanShowFloatWindow(mActivity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// overlay permission is required from API 24
            if (checkResult) {
                FloatWindowManager.removeSmallWindow(activity);
                FloatWindowManager.removeBigWindow(activity);
            }
        } else {
            FloatWindowManager.removeSmallWindow(activity);
            FloatWindowManager.removeBigWindow(activity);
        }
    }

    // Shows the small floating window
    public void showFloatView2(Activity activity) {
        // Same permission rule as hideFloatView, but it creates only the small window.
        Log.d("CH_log", "showFloatView2");
        checkResult = PermissionFloatWindowUtils.getInstance().checkCanShowFloatWindow(mActivity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// overlay permission is required from API 24
            if (checkResult) {
                FloatWindowManager.createSmallWindow(activity);
            }
        } else {
            FloatWindowManager.createSmallWindow(activity);
        }
    }

    // Exit confirmation dialog
    public void showExitDialog(final Activity activity) {
        // The confirm button hides the floating windows, finishes mActivity, then ends the process
        // with System.exit(0). The cancel button has no listener here.
        new NortalioDialog(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.d("CH_log", "showExitDialog \u78ba\u5b9a");
                hideFloatView(mActivity);
                mActivity.finish();
                System.exit(0);
            }
        }, "\u96e2\u958b", "\u662f\u5426\u9000\u51fa\u904a\u6232\uff1f", "\u78ba\u5b9a", "\u53d6\u6d88").show();
    }


    /**
     * Always takes the new activity and refreshes checkResult; gbAppsFlyer is resumed and the
     * small window shown only while logged in.
     */
    public void onResume(Activity activity) {
        Log.d("CH_log", "GBSdkAPI_onResume");
        Log.d("CH_log","SDK Version : "+activity.getResources().getString(R.string.nortalio_sdk_version));
        this.mActivity = activity;
        checkResult = PermissionFloatWindowUtils.getInstance().checkCanShowFloatWindow(mActivity);

        if (isLogin()) {
            gbAppsFlyer.onResume();
            Log.d("CH_log", "this.checkResult : " + checkResult);
            showFloatView2(activity);
        }
    }

    /**
     * Does nothing below API 23, where permissions are not requested at runtime. The "isShow" flag
     * is committed synchronously before the dialog appears, so even if the user cancels, later
     * calls skip the explanation and request straight away.
     */
    public void appleSelfPermission(Activity activity, String[] permissions, String description) {
        Log.d("CH_log", "Build.VERSION.SDK_INT :" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mActivity = activity;
            this.permissions = permissions;
            SharedPreferences sp = mActivity.getSharedPreferences("showPermissionMsg", Context.MODE_PRIVATE);
            Boolean isFirst = sp.getBoolean("isShow", false);
            Log.d("CH_log", "isShow :" + isFirst);
            // The explanation dialog is shown only the first time
            if (isFirst) {
                doPermission();
            } else {
                mActivity.getSharedPreferences("showPermissionMsg", Context.MODE_PRIVATE).edit().putBoolean("isShow", true).commit();
                new NortalioDialog(mActivity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        doPermission();
                    }
                }, "\u6b0a\u9650\u8aaa\u660e", description, "\u78ba\u5b9a", "\u53d6\u6d88").show();
            }
        }
    }

    /**
     * Uses request code 0, so the result arrives in the activity's onRequestPermissionsResult;
     * nothing is requested when the list is empty.
     */
    private void doPermission() {
        Log.d("CH_log", "doPermission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> needRequestPermissionList = getDeniedPermissions(permissions);
            if (needRequestPermissionList.size() > 0) {
                Log.d("CH_log", "needPermissions.size() > 0");
                ActivityCompat.requestPermissions(mActivity, needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]), 0);
            }
        }
    }

    /**
     * A permission is listed when it is not granted, or when the system says a rationale should be
     * shown. For example, with one permission granted and one denied, only the denied one is
     * returned.
     */
    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                needRequestPermissionList.add(permission);
            }
        }
        Log.d("CH_log", "needRequestPermissionList : " + needRequestPermissionList);
        return needRequestPermissionList;
    }

    // Re-enables paying after the click-protection delay
    private class PayUnlockTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d("CH_log", "Time's up");
            isCnPay = true;
        }
    }

    /**
     * Passes a null callback, so the result of the periodic refresh is not observed here.
     */
    private class RefreshTokenTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d("CH_log", "RefreshTokenTimerTask");

            GBHttpHelper.getInstance().refreshTokenRequest(null);
        }
    }

    /**
     * Formats the current time in the default time zone, with colons between year, month and day.
     */
    public String getCurrentTime() {
        Calendar cal = Calendar.getInstance();
        DateFormat df = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        return df.format(cal.getTime());
    }

    public void showPayErrorMsg(final Activity activity, String errorTitle, String orderId, String googleOrderId) {

        // The copied text is the title followed by the same body shown in the dialog.
        // getCurrentTime is called separately for each, so the two times can differ if a second
        // boundary passes between the calls.
        payErrorCopyMsg = errorTitle + "\n\u8a02\u55ae\u865f:" + orderId + "\nGoogle:" + googleOrderId + "\n\u8cfc\u8cb7\u6642\u9593:" + getCurrentTime() + "\n\u8acb\u5c07\u6b64\u622a\u5716\u63d0\u4f9b\u5ba2\u670d\u3002\n\u5ba2\u670d\u5c07\u6703\u5354\u52a9\u60a8\u78ba\u8a8d\u8a02\u55ae\u60c5\u6cc1!";

        final AlertDialog alertDialog = new AlertDialog.Builder(activity)

                .setTitle(errorTitle)
                .setMessage("\u8a02\u55ae\u865f:" + orderId + "\nGoogle:" + googleOrderId + "\n\u8cfc\u8cb7\u6642\u9593:" + getCurrentTime() + "\n\u8acb\u5c07\u6b64\u622a\u5716\u63d0\u4f9b\u5ba2\u670d\u3002\n\u5ba2\u670d\u5c07\u6703\u5354\u52a9\u60a8\u78ba\u8a8d\u8a02\u55ae\u60c5\u6cc1!")
                .setNegativeButton("\u8907\u88fd", null)
                .setPositiveButton("\u78ba\u8a8d", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        // The negative button copies the message without closing the dialog
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button exists only once the dialog is shown, hence this is set in onShow. A
                // View listener set directly on the button replaces the dialog's own handling,
                // which dismisses the dialog.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // Uses mActivity rather than the activity argument for the clipboard
                        // service and the toasts.
                        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("text", payErrorCopyMsg);
                        clipboard.setPrimaryClip(clip);
                        CustomerToast.showToast(mActivity, "\u8907\u88fd\u6210\u529f!");
                        CustomerToast.showToast(mActivity, "\u8907\u88fd\u6210\u529f!");
                        CustomerToast.showToast(mActivity, "\u8907\u88fd\u6210\u529f!");

                    }
                });
            }
        });
        alertDialog.show();
    }

    public void getSDKVersion(Activity activity) {
        // The toast is shown on mActivity; the activity argument only supplies the version string
        // resource.
        CustomerToast.showToast(mActivity, activity.getResources().getString(R.string.nortalio_sdk_version) );
    }



    public String getMainUrl(){
        Log.d("CH_log","getMainUrl : "+target);
        switch (target){
            case 0:
                return "portal-a.example";
            case 1:
                return "portal-b.example";
            case 2:
                return "portal-c.example";
            default:
                return "portal-a.example";
        }
    }

    /**
     * Uses the given activity directly, not mActivity, and returns nothing; any result is left to
     * NortalioFBID.
     */
    public void getFbID(Activity activity){
        Log.d("CH_log","getFbID");
        Intent intent = new Intent(activity,NortalioFBID.class);
        activity.startActivity(intent);
    }
}
