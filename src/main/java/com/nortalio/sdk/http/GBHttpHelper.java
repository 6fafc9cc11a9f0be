/*
 * Sends every account, login, payment and configuration request of the SDK, and turns each JSON
 * reply into Result objects, toasts, activity launches or GBSdkAPI notifications. Each request
 * builds a form map, queues it on the shared GBInternetEngine as a GET or POST, and handles the
 * parsed map in an IGBNetCallback. State lives in the singleton's fields: initRequest stores the
 * client credentials, game code, activity and engine, and gets a client token into accessToken. A
 * successful login replaces that token with the user token and also stores the refresh token and
 * userId, which the pay, profile and password requests then read. The expected order is
 * getSomethingBeforeInit, which loads game configuration and may start init, then initRequest, one
 * login request, and after that the pay, verify and profile calls.
 */
package com.nortalio.sdk.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.nortalio.sdk.callback.GBConstants;
import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.IGBNetCallback;
import com.nortalio.sdk.callback.InitResult;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.callback.PayResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.data.GBAppsFlyer;
import com.nortalio.sdk.log.GBLog;
import com.nortalio.sdk.other.GBGooglePlay;
import com.nortalio.sdk.other.NortalioDialog;
import com.nortalio.sdk.usersystem.AgreeActivity;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.nortalio.sdk.util.CustomerToast;
import com.nortalio.sdk.util.DevicesInfo;
import com.nortalio.sdk.util.Json2ObjectUtil;
import com.nortalio.sdk.util.PermissionFloatWindowUtils;
import com.nortalio.sdk.util.ResourceUtil;
import com.nortalio.sdk.util.ShareFileUtil;

import java.util.HashMap;
import java.util.Map;

public class GBHttpHelper {

    /**
     * Created on the first getInstance call. Anonymous callbacks that call
     * GBHttpHelper.getInstance() reach this same object, so they share every field below.
     */
    private static GBHttpHelper instance;
    public String agreeBook1;
    public String androidAppUrl;
    public String androidCurrentVersion;
    public String enterGameServerId;
    public String fansUrl;
    public String gameCode;
    /**
     * User token saved by loginVerifyAccess and refreshTokenRequest. It is the token sent by
     * getThirdPayParames, getPersonInfoParames and getSomethingParames, so those calls only carry
     * a user token after a login.
     */
    public String loginAccessToken;
    public String loginRefreshToken;
    /**
     * Holds the type constant (1 to 5) of the latest login reply that reached either callback,
     * whether the login succeeded or failed.
     */
    public int loginType;
    public String memRuleUrl;
    public String noticeUrl;
    public String payKey;
    /**
     * Sent by getRefreshTokenParames. Only loginVerifyAccess assigns it, so a refresh before any
     * login sends whatever value this field holds at that point.
     */
    public String refreshToken;
    /**
     * Set only after a successful login verification. getGooglePlayOrderIdRequest refuses to send
     * while this is null, and pushServerIdRequest sends it as Uid.
     */
    public String userId;
    public AppEventsLogger logger;
    /**
     * First holds the client-credentials token from initRequest, then the user token after a login
     * or refresh. getUserBaseParames copies it into every login request, and loginRequest aborts
     * when it is empty.
     */
    public String accessToken;
    public String agreeBook2;
    public boolean isInit = false;
    public boolean isLogin = false;
    /**
     * Order id from the last successful getGooglePlayOrderIdRequest. verifyOrderRequest appends it
     * to its URL and passes it to showPayErrorMsg, so the order request must succeed before
     * verification.
     */
    String heima_order_id;
    /**
     * Allows one silent re-run of initRequest after the first failure. Only shown code sets it to
     * false, so every later init failure in this process shows the retry dialog instead.
     */
    Boolean isFirstInit = true;
    /**
     * The five request types. loginRequest switches on them to pick the endpoint and form,
     * loginVerifyAccess switches on them to decide what to save, and the value is passed on as the
     * LoginResult login type.
     */
    private static final int COMMON_LOGIN_REQUEST = 1;
    private static final int FACEBOOK_LOGIN_REQUEST = 2;
    private static final int SIGNIN_REQUEST = 3;
    private static final int TOURIST_REQUEST = 4;
    private static final int BIND_ACCOUNT_REQUEST = 5;
    /**
     * Activity from the last initRequest. The device-parameter builders and the pay-flow toasts
     * use it, so these fail with a null activity until init has run.
     */
    private Activity mActivity;
    private String mClientId;
    private String mClientSecret;
    private ProgressDialog progressDialog;
    private String productId;
    /**
     * Shared instance from PayResult.getInStance. Each order request overwrites its status, code
     * and message before handing it to the callback.
     */
    private PayResult payResult;
    /**
     * Set from the code field of checkNewsRequest. A successful login calls readNotice only when
     * this is 1, so the news reply has to arrive before the login does.
     */
    private int isShowNotice = 0;
    /**
     * Assigned in initRequest and in getSomethingBeforeInit. Every other request method except
     * agreeBookRequest calls methods on it, so one of those two methods must run first.
     */
    private GBInternetEngine netEngine;
    private GBHttpHelper() {

    }

    /**
     * Synchronized so that two threads calling this for the first time still share one instance.
     * Nothing else in the class is synchronized.
     */
    public static synchronized GBHttpHelper getInstance() {
        if (instance == null) {
            instance = new GBHttpHelper();
        }
        return instance;
    }
    /**
     * Form for the OAuth refresh_token grant. It pairs the client credentials stored by
     * initRequest with the refresh token saved by the last login.
     */
    private Map<String, String> getRefreshTokenParames() {

        Map<String, String> map = new HashMap<String, String>();
        map.put("client_id", mClientId);
        map.put("client_secret", mClientSecret);
        map.put("grant_type", "refresh_token");
        map.put("scope", "android");
        map.put("refresh_token", refreshToken);
        return map;

    }

    /**
     * Posts the refresh grant to the token endpoint. A reply with access_token overwrites both
     * loginAccessToken and accessToken, so every later request uses the new token, and the
     * callback gets code 0 with the whole JSON as its message. A reply without that key is only
     * logged and the callback is never called. An unparsable reply or a network error reports code
     * 2.
     */
    public void refreshTokenRequest(final IGBCallback callback){
        Log.d("CH_log","refreshTokenRequest");
        IGBNetCallback netCallback = new IGBNetCallback() {
            @Override
            public void onResponse(String response) {
                Result refreshResult = new Result();
                try {
                    Map<String, String> refreshMap=new HashMap<String, String>();

                    // A null map goes to the else branch below and reports code 2 with the raw
                    // response.
                    refreshMap = Json2ObjectUtil.parserToMap(response);
                    if (refreshMap != null) {

                        if (!refreshMap.containsKey("access_token")) {
                            Log.d("CH_log","refresh access_token is null");
                        } else {
                            Log.d("CH_log","refresh access_token success");
                            // The map value is turned into a string here. The code-2 branch just
                            // below runs only if this value is null after conversion.
                            loginAccessToken = refreshMap.get("access_token").toString();
                            if (loginAccessToken != null) {
                                accessToken = loginAccessToken;
                                refreshResult = new Result();
                                // The caller gets the entire JSON body rather than just the token,
                                // so it can read any other field the server returned.
                                refreshResult.setMessage(response);
                                refreshResult.setCode(0);
                                if (callback != null) {
                                    callback.onResponse(refreshResult);
                                }

                            } else {
                                refreshResult.setMessage(response);
                                refreshResult.setCode(2);
                                if (callback != null) {
                                    callback.onResponse(refreshResult);
                                }
                            }
                        }
                    } else{

                        refreshResult.setMessage(response);
                        refreshResult.setCode(2);

                        callback.onResponse(refreshResult);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("CH_log","refresh request error2");
                    refreshResult.setMessage(response);
                    refreshResult.setCode(2);
                    callback.onResponse(refreshResult);
                }

            }

            @Override
            public void onError(VolleyError error) {
                // A network failure has no body, so the message is the literal "error" and the
                // code is 2, the same failure code used above.
                error.printStackTrace();

                Log.d("CH_log","refresh request error");
                Result refreshResult = new Result();
                refreshResult.setMessage("error");
                refreshResult.setCode(2);
                callback.onResponse(refreshResult);

            }
        };
        // Init, login verification and refresh all post to this one token endpoint. Only the
        // grant_type field in the form tells them apart.
        netEngine.addPostTask("https://auth." + GBSdkAPI.getInstance().getMainUrl() + "/access_token", getRefreshTokenParames(), netCallback);
    }

    /**
     * Stores the credentials, game code, pay key and engine that later requests read, then posts
     * the client_credentials grant. If the device is offline, nothing is sent: a toast is shown
     * and an INIT result with code 2 goes straight to GBSdkAPI.notifyChanged. Replies, parse
     * failures and network errors all share the one-silent-retry rule kept by isFirstInit.
     */
    public  void initRequest(final Activity context, final String clientId, final String clientSecret, final String gamecode,final String payKey) {
        final InitResult initResult = new InitResult();
        initResult.setType(GBConstants.GBCallbackType.INIT);
        mActivity = context;
        this.gameCode = gamecode;
        mClientId = clientId;
        mClientSecret = clientSecret;
        this.payKey=payKey;
        netEngine = GBInternetEngine.getInstance(context);
        // The connectivity check runs before any request is queued, so an offline start always
        // ends with a code-2 INIT result carrying the status "Failure".
        if (!DevicesInfo.getInstance(mActivity).isNetworkConnected(mActivity)) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity,"gb_net_not_available"));
            initResult.setCode(2);
            initResult.setMessage("返回失败");
            initResult.setStatus("Failure");
             GBLog.i("初始化失败");
            GBSdkAPI.notifyChanged(initResult);
        } else {
            try{
                IGBNetCallback netCallback = new IGBNetCallback() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            Map<String, String> loginparems = Json2ObjectUtil.parserToMap(response);
                            if (loginparems != null) {
                                // Success is recognised by the absence of status, error and
                                // error_message, not by a code field. A reply holding only
                                // access_token, token_type, expires and expires_in gives code 0.
                                if(!loginparems.containsKey("status") && !loginparems.containsKey("error") && !loginparems.containsKey("error_message")){
                                    initResult.setCode(0);
                                    initResult.setMessage("返回成功");
                                    initResult.setAccessAoken(loginparems.get("access_token").toString());
                                    initResult.setTokenType(loginparems.get("token_type").toString());
                                    // The second setExpires overwrites the first, so the result
                                    // ends up carrying expires_in. Both keys must still be present
                                    // and numeric, otherwise toString or parseInt throws into the
                                    // catch below.
                                    initResult.setExpires(Integer.parseInt(loginparems.get("expires").toString()));
                                    initResult.setExpires(Integer.parseInt(loginparems.get("expires_in").toString()));
                                    // This is the token that getUserBaseParames copies into login
                                    // forms. Until this line has run, loginRequest stops at its
                                    // empty-token check.
                                    accessToken = loginparems.get("access_token").toString();
                                    isInit = true;
                                    GBLog.i("初始化成功");

                                }else {
                                    // The first error reply re-runs init silently with the same
                                    // arguments. Later error replies report code 2 with the
                                    // server's message and status and show a retry dialog.
                                    if(isFirstInit){
                                        isFirstInit=false;
                                        initRequest(context, clientId, clientSecret, gamecode,payKey);
                                    }else{
                                        initResult.setCode(2);
                                        initResult.setMessage(loginparems.get("error_message").toString());
                                        initResult.setStatus(loginparems.get("status").toString());
                                        GBLog.i("初始化失败");

                                        // The dialog's retry button re-runs initRequest with the
                                        // values held by GBSdkAPI rather than this call's
                                        // arguments, so it uses whatever GBSdkAPI holds when the
                                        // button is pressed.
                                        new NortalioDialog(
                                                context,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        GBHttpHelper.getInstance()
                                                                .initRequest(context,
                                                                        GBSdkAPI.getInstance().mClientId,
                                                                        GBSdkAPI.getInstance().mClientSecret,
                                                                        GBSdkAPI.getInstance().gameCode,
                                                                        GBSdkAPI.getInstance().payKey);
                                                    }
                                                }, "提醒",
                                                "網路異常，請檢查網路狀態", "重試", "").show();
                                    }
                                }
                                // Reached for every non-null parsed map, whichever branch ran
                                // above, including the one that only started a silent retry.
                                GBSdkAPI.notifyChanged(initResult);

                            }

                        } catch (Exception e) {
                            // Missing keys, null values or non-numeric expiry fields land here.
                            // The same single-retry rule applies, and after that the exception
                            // goes to GBSdkAPI.notifyChangeError and the retry dialog is shown.
                            if(isFirstInit){
                                isFirstInit=false;
                                initRequest(context, clientId, clientSecret, gamecode,payKey);
                            }else{
                                e.printStackTrace();
                                GBSdkAPI.notifyChangeError(e);
                                GBLog.i("初始化异常");


                                new NortalioDialog(
                                        context,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                GBHttpHelper.getInstance()
                                                        .initRequest(context,
                                                                GBSdkAPI.getInstance().mClientId,
                                                                GBSdkAPI.getInstance().mClientSecret,
                                                                GBSdkAPI.getInstance().gameCode,
                                                                GBSdkAPI.getInstance().payKey);
                                            }
                                        }, "提醒",
                                        "網路異常，請檢查網路狀態", "重試", "").show();
                            }

                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A network failure follows the same pattern as a bad reply: one silent
                        // retry, then notifyChangeError and the retry dialog.
                        if(isFirstInit){
                            isFirstInit=false;
                            initRequest(context, clientId, clientSecret, gamecode,payKey);
                        }else{
                            error.printStackTrace();
                            GBLog.i("初始化异常");
                            GBSdkAPI.notifyChangeError(error);

                            new NortalioDialog(
                                    context,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            GBHttpHelper.getInstance()
                                                    .initRequest(context,
                                                            GBSdkAPI.getInstance().mClientId,
                                                            GBSdkAPI.getInstance().mClientSecret,
                                                            GBSdkAPI.getInstance().gameCode,
                                                            GBSdkAPI.getInstance().payKey);
                                        }
                                    }, "提醒",
                                    "網路異常，請檢查網路狀態", "重試", "").show();
                        }

                    }
                };

                netEngine.addPostTask("https://auth." + GBSdkAPI.getInstance().getMainUrl() + "/access_token", getInitParames(clientId, clientSecret),
                        netCallback);
            }catch (Exception e){
                // Covers exceptions thrown while building the form or queueing the request. Once
                // the silent retry is used up, the error is only passed to notifyChangeError and
                // no dialog is shown.
                if(isFirstInit){
                    isFirstInit=false;
                    initRequest(context, clientId, clientSecret, gamecode,payKey);
                }else{
                    e.printStackTrace();
                    GBSdkAPI.notifyChangeError(e);
                }
            }

        }

    }

    /**
     * Each public login entry point only picks a type constant. For common, sign-in and bind, the
     * two strings are account and password.
     */
    public void commonLoginRequest(Activity context, String account, String password) {
        loginRequest(context, COMMON_LOGIN_REQUEST, account, password);
    }

    /**
     * The arguments are passed as facebookId first, then email. loginVerifyAccess later saves the
     * email as user_name and the id as pwd.
     */
    public void facebookLoginRequest(Activity context, String facebookId, String email) {
        loginRequest(context, FACEBOOK_LOGIN_REQUEST, facebookId, email);
    }

    public void signInRequest(Activity context, String account, String password) {
        loginRequest(context, SIGNIN_REQUEST, account, password);
    }

    /**
     * No credentials are passed in. getTouristParames identifies the user by the device's Android
     * id.
     */
    public void touristInRequest(Activity context) {
        loginRequest(context, TOURIST_REQUEST, null, null);
    }

    public void bindAccountRequest(Activity context, String account, String password) {
        loginRequest(context, BIND_ACCOUNT_REQUEST, account, password);
    }

    /**
     * Second login step: exchanges the authCode returned by loginRequest for a user token with the
     * authorization_code grant. The params map is the first-step reply, and the message, sign,
     * timestamp and userId passed to the game are read from it, plus accBind and accBindgame for
     * tourists. Every path except bind finishes the activity and delivers the LOGIN result two
     * seconds later.
     */
    private void loginVerifyAccess(final Activity context, final int type, final String params0, final String params1, final String code, final Map params) {
        IGBNetCallback netCallback = new IGBNetCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    Map<String, String> shareMap = new HashMap<String, String>();
                    Map<String, String> resMap = Json2ObjectUtil.parserToMap(response);
                    if (resMap != null) {
                        final LoginResult loginResult = new LoginResult();
                        loginResult.setType(GBConstants.GBCallbackType.LOGIN);
                        loginResult.setLoginType(type);
                        GBHttpHelper.getInstance().loginType = type;
                        // Success depends only on access_token being present in the token reply.
                        if (resMap.containsKey("access_token")) {
                            GBLog.i("登录成功");
                            CustomerToast.showToast(context, ResourceUtil.getStringId(context, "nortalio_login_success"));
                            loginResult.setStatus("success");
                            loginResult.setCode(0);
                            loginResult.setAuthCode(code);
                            loginResult.setMessage(params.get("message").toString());
                            loginResult.setSign(params.get("sign").toString());
                            loginResult.setTimeStamp(params.get("timestamp").toString());
                            loginAccessToken = resMap.get("access_token").toString();
                            // refresh_token must also be present. If it is missing, toString
                            // throws into the catch below, which reports an error and closes the
                            // activity.
                            loginRefreshToken =resMap.get("refresh_token").toString();
                            if (loginAccessToken != null) {
                                accessToken = loginAccessToken;
                            }
                            // refreshToken is assigned before doRefreshToken is called, so
                            // whatever GBSdkAPI starts there sees the new value.
                            if (loginRefreshToken != null) {
                                refreshToken = loginRefreshToken;
                                Log.d("CH_log","GBHttpHelper.this.refreshToken updated");

                                GBSdkAPI.getInstance().doRefreshToken();
                            }else{
                                Log.d("CH_log","GBHttpHelper.this.refreshToken != null");
                            }
                            loginResult.setToken(loginAccessToken);
                            loginResult.setUserId(params.get("userId").toString());
                            loginResult.setRefreshToken(resMap.get("refresh_token").toString());
                            // userId and isLogin are set before the type-specific branch, so they
                            // hold even for bind, which returns early.
                            userId = params.get("userId").toString();
                            isLogin = true;
                            // A bind saves the newly bound account and password for auto-login,
                            // closes the screen and returns. It shows no welcome screen and sends
                            // no delayed LOGIN result.
                            if (type == BIND_ACCOUNT_REQUEST) {
                                shareMap.put("user_name", params0);
                                shareMap.put("pwd", params1);
                                shareMap.put("facebook_login", "0");
                                ShareFileUtil.setSharePreference(context, shareMap);
                                CustomerToast.showToast(context, ResourceUtil.getStringId(context, "nortalio_bind_success"));
                                context.finish();
                                return;
                            } else if (type == TOURIST_REQUEST) {
                                DevicesInfo.getInstance(mActivity);
                                loginResult.setUserName(params.get("userId").toString());
                                shareMap.put("user_name", params.get("userId").toString());
                                shareMap.put("facebook_login", "0");
                                if (params.get("accBind").toString().equals("1")) {
                                    shareMap.put("pwd", "0");
                                } else {
                                    shareMap.put("pwd", "is_tourist_login");
                                }

                                String accBindgame = params.get("accBindgame").toString();
                                shareMap.put("accBindgame", accBindgame);
                                // Stored flag trace: with accBindgame not "0" and no flag saved
                                // yet, the flag is set to "1". On the next login the saved "1"
                                // becomes "0", and after that neither condition changes it.
                                String first_bind = ShareFileUtil.getSingleString(context, "tourist_first_bind_game");
                                if (!accBindgame.equals("0")) {
                                    if (first_bind == null || first_bind.equals("")) {
                                        shareMap.put("tourist_first_bind_game", "1");
                                    }
                                }
                                if (first_bind.equals("1")) {
                                    shareMap.put("tourist_first_bind_game", "0");
                                }

                            } else if (type == FACEBOOK_LOGIN_REQUEST) {
                                loginResult.setUserName(params1);
                                shareMap.put("facebook_login", "1");
                                shareMap.put("user_name", params1);
                                shareMap.put("pwd", params0);
                            } else {
                                loginResult.setUserName(params0);
                                shareMap.put("facebook_login", "0");
                                shareMap.put("user_name", params0);
                                shareMap.put("pwd", params1);
                            }
                            //存储用户名密码，自动登录
                            ShareFileUtil.setSharePreference(context, shareMap);
                            // Opens the login activity in its welcome mode with the user name,
                            // then closes the current screen.
                            Intent intent = new Intent(context, NortalioLoginActivity.class);
                            intent.putExtra("user_name", loginResult.getUserName());
                            intent.putExtra("login_key", "welcome");
                            context.startActivity(intent);
                            context.finish();
                            // Reads the value stored by an earlier checkNewsRequest. If that reply
                            // has not arrived yet, the notice is not shown.
                            if(isShowNotice==1){
                                GBSdkAPI.getInstance().readNotice();
                            }
                        } else {
                            GBLog.i("登录验证失败");
                            CustomerToast.showToast(context, ResourceUtil.getStringId(context, "nortalio_login_verify_error"));
                            isLogin = false;
                            loginResult.setStatus("fail");
                            loginResult.setCode(2);
                            loginResult.setMessage(resMap.get("message").toString());
                        }
                        // The Handler is created on the thread running this callback. The LOGIN
                        // result goes to GBSdkAPI listeners 2000 ms after the welcome screen is
                        // started.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GBSdkAPI.notifyChanged(loginResult);
                            }
                        }, 2000);

                    }
                } catch (Exception e) {
                    // Any missing field in either map ends here: the error is reported through
                    // notifyChangeError and the screen is closed without a LOGIN result.
                    e.printStackTrace();
                    GBSdkAPI.notifyChangeError(e);
                    context.finish();
                }
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();
                if (type == COMMON_LOGIN_REQUEST) {
                    CustomerToast.showToast(context, "網路不順，登入異常");
                } else {
                    CustomerToast.showToast(context, "網路不順，登入異常");
                }
                GBSdkAPI.notifyChangeError(error);
                context.finish();
            }
        };
        // Verification posts to the same token endpoint as init, with the code taken from the
        // first-step reply.
        netEngine.addPostTask("https://auth." + GBSdkAPI.getInstance().getMainUrl() + "/access_token", getVerifyParames(code),
                netCallback);

    }
    private Map<String, String> getVerifyParames(String code) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("client_id", mClientId);
        map.put("client_secret", mClientSecret);
        map.put("grant_type", "authorization_code");
        map.put("scope", "android");
        map.put("code", code);
        map.put("redirect_uri", "http://" + gameCode + "." + GBSdkAPI.getInstance().getMainUrl());
        return map;
    }
    /**
     * First login step. The type picks the endpoint and form, and the form is sent only if an
     * access token is already held. A reply with code "1000" logs analytics events and passes the
     * reply's authCode to loginVerifyAccess. Other codes show a type-specific toast and, except
     * for bind, finish the activity and deliver a failed LOGIN result two seconds later.
     */
    public void loginRequest(final Activity context, final int type, final String params0, final String params1) {
        try {
            IGBNetCallback netCallback = new IGBNetCallback() {

                @Override
                public void onResponse(String response) {
                    final LoginResult loginResult = new LoginResult();
                    loginResult.setType(GBConstants.GBCallbackType.LOGIN);
                    loginResult.setLoginType(type);
                    GBHttpHelper.getInstance().loginType = type;
                    Map<String, String> loginparems = Json2ObjectUtil.parserToMap(response);

                    if (loginparems != null) {
                        // The code field must exist in the reply. Its value, not the HTTP status,
                        // decides between success and failure.
                        GBLog.i(loginparems.get("code").toString());
                        if (loginparems.get("code").toString().equals("1000")) {
                            // firstEnter "1" marks a brand-new user and logs a first-user event
                            // for this login type. logAchievedAppEvent runs on every successful
                            // first step.
                            if(loginparems!=null && loginparems.get("firstEnter") != null && loginparems.get("firstEnter").toString().equals("1")){
                                Log.d("CH_log","firstEnter");
                                GBLog.i("firstEnter: "+loginparems.get("firstEnter").toString());
                                GBSdkAPI.getInstance().logFirstUserTypeEvent(type);
                            }
                                GBSdkAPI.getInstance().logAchievedAppEvent();

                            loginVerifyAccess(context, type, params0, params1, loginparems.get("authCode").toString(), loginparems);
                        } else {
                            //绑定错误情况
                            if (type == BIND_ACCOUNT_REQUEST) {
                                GBLog.i("绑定账号失败");
                                if (loginparems != null) {
                                    if (loginparems.get("message") != null) {
                                        CustomerToast.showToast(context, loginparems.get("message").toString());
                                    } else {
                                        CustomerToast.showToast(context, ResourceUtil.getStringId(context, "nortalio_bind_fail"));
                                    }
                                }
                                return;
                            }
                            // Failed common, Facebook and tourist logins re-run GBSdkAPI.init with
                            // its stored settings before the toast. A failed sign-in only shows
                            // the server's message.
                            switch (type) {
                                case COMMON_LOGIN_REQUEST:
                                    GBLog.i("登录失败");
                                    GBSdkAPI.getInstance().init(context, GBSdkAPI.getInstance().mClientId,
                                            GBSdkAPI.getInstance().mClientSecret, GBSdkAPI.getInstance().gameCode, GBSdkAPI.getInstance().payKey, GBSdkAPI.getInstance().target);
                                    CustomerToast.showToast(context, ResourceUtil.getStringId(context, "nortalio_login_fail"));
                                    break;

                                case FACEBOOK_LOGIN_REQUEST:
                                    GBLog.i("facebook 登录失败");
                                    GBSdkAPI.getInstance().init(context,GBSdkAPI.getInstance().mClientId,
                                            GBSdkAPI.getInstance().mClientSecret, GBSdkAPI.getInstance().gameCode, GBSdkAPI.getInstance().payKey, GBSdkAPI.getInstance().target);
                                    CustomerToast.showToast(context, ResourceUtil.getStringId(context, "nortalio_facebook_fail"));

                                    break;
                                case SIGNIN_REQUEST:
                                    GBLog.i("注册失败");
                                    CustomerToast.showToast(context, "註冊失败" +","+loginparems.get("message").toString());
                                    break;
                                case TOURIST_REQUEST:
                                    GBLog.i("快速登入失败");
                                    GBSdkAPI.getInstance().init(context, GBSdkAPI.getInstance().mClientId, GBSdkAPI.getInstance().mClientSecret,
                                            GBSdkAPI.getInstance().gameCode, GBSdkAPI.getInstance().payKey, GBSdkAPI.getInstance().target);
                                    CustomerToast.showToast(context, ResourceUtil.getStringId(context, "nortalio_tourist_error"));
                                    break;
                                default:
                                    break;
                            }

                            // Reached for every failure except bind. The failed result is
                            // delivered two seconds after the screen closes, the same delay used
                            // for success.
                            isLogin = false;
                            loginResult.setStatus("fail");
                            loginResult.setCode(2);
                            loginResult.setMessage(loginparems.get("message").toString());
                            context.finish();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    GBSdkAPI.notifyChanged(loginResult);
                                }
                            }, 2000);
                        }

                    }

                }

                @Override
                public void onError(VolleyError error) {
                    // A network failure on a common login is shown as a wrong account or password.
                    // Other types show a general login error, and all of them report the error and
                    // close the screen.
                    if (type == COMMON_LOGIN_REQUEST) {
                        CustomerToast.showToast(context, ResourceUtil.getStringId(context, "nortalio_account_or_pwd_error"));
                    } else {
                        CustomerToast.showToast(context, ResourceUtil.getStringId(context, "nortalio_login_error"));
                    }
                    GBLog.i("Login Error");
                    GBSdkAPI.notifyChangeError(error);
                    context.finish();
                }
            };
            // If the type matches no case, map stays null and map.keySet below throws into the
            // outer catch, which reports through notifyChangeError.
            String url = null;
            Map<String, String> map = null;
            switch (type) {
                case COMMON_LOGIN_REQUEST:
                    map = getCommonLoginParames(params0, params1);
                    url = "https://auth." + GBSdkAPI.getInstance().getMainUrl() + "/o/mobile/login/standard";
                    GBLog.i(url);
                    break;
                case FACEBOOK_LOGIN_REQUEST:
                    map = getFacebookLoginParames(params0, params1);
                     url = "https://auth." + GBSdkAPI.getInstance().getMainUrl() + "/o/mobile/login/FaceBook";
                    break;
                case SIGNIN_REQUEST:
                    map = getSignInParames(params0, params1);
                    url = "https://auth." + GBSdkAPI.getInstance().getMainUrl() + "/o/mobile/login/registeAccount";
                    break;
                case TOURIST_REQUEST:
                    map = getTouristParames();
                    url = "https://auth." + GBSdkAPI.getInstance().getMainUrl() + "/o/mobile/login/ExpUser";
                    break;
                case BIND_ACCOUNT_REQUEST:
                    map = getBindLoginParames(params0, params1);
                    url = "https://auth." + GBSdkAPI.getInstance().getMainUrl() + "/o/mobile/login/ExpUser/bindAccount";
                    break;
            }
            GBLog.i(url);
            // Only the parameter names are logged, the values hold the password and token
            GBLog.i(map.keySet().toString());
            // Every form builder copies accessToken in through getUserBaseParames. If init has not
            // produced a token, nothing is sent and the screen closes with a toast.
            if(map.get("access_token")==null||map.get("access_token").toString().equals("")){
                CustomerToast.showToast(context, ResourceUtil.getStringId(context, "gb_access_token_null"));
                context.finish();
                GBLog.i("gb_access_token_null");
                return;
            }
            netEngine.addPostTask(url, map, netCallback);

        } catch (Exception e) {
            GBLog.d("3_GBSdkAPI_error");
            e.printStackTrace();
            GBSdkAPI.notifyChangeError(e);
        }
    }

    /**
     * Posts game, server and role ids with the user token to the pay host. Any non-null body is
     * passed back as code 0 with the raw text and is not parsed. A null body calls back nothing.
     */
    public void thirdPayRequest(Activity context, final IGBCallback callback) {
        IGBNetCallback netCallback = new IGBNetCallback() {

            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        Result result = new Result();
                        result.setMessage(response);
                        result.setCode(0);
                        callback.onResponse(result);
                    } catch (Exception e) {
                        callback.onError(e);
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(VolleyError error) {
                // The stack trace is printed only for errors without a message, but the callback
                // always gets onError.
                if (error.getMessage() == null) {
                    error.printStackTrace();
                }
                callback.onError(error);
            }
        };

        netEngine.addPostTask("https://pay." + GBSdkAPI.getInstance().getMainUrl() + "/channels/gamebosspay/index", getThirdPayParames(), netCallback);

    }


    /**
     * GETs the activity check for this game. A non-empty announcementUrl comes back as code 0 with
     * the URL as the message, and an empty one as code 2 with no message. A missing key throws
     * into the catch, which calls callback.onError.
     */
    public void readInfoRequest(Activity context, final IGBCallback callback) {
        IGBNetCallback netCallback = new IGBNetCallback() {

            @Override
            public void onResponse(String response) {
                try {
                    Map<String, String> loginparems = Json2ObjectUtil.parserToMap(response);
                    if (loginparems != null) {
                        String msg = loginparems.get("announcementUrl").toString();
                        Result result = new Result();
                        if (msg != null && msg.length() > 0) {
                            result.setMessage(msg);
                            result.setCode(0);
                            callback.onResponse(result);
                        } else {
                            result.setCode(2);

                            callback.onResponse(result);
                        }


                    }
                } catch (Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError error) {
                if (error.getMessage() == null) {
                    error.printStackTrace();
                }
                callback.onError(error);
            }
        };

        netEngine.addGetTask("http://api." + GBSdkAPI.getInstance().getMainUrl() + "/mobile/game/checkActivityIsOpen", getReadInfoParames(), netCallback);

    }

    /**
     * GETs one agreement text. The reply's message field is returned as code 0, or code 2 if it is
     * empty, and parse failures go to callback.onError.
     */
    public void agreeBookRequest(Activity context, int bookType, final IGBCallback callback) {
        IGBNetCallback netCallback = new IGBNetCallback() {

            @Override
            public void onResponse(String response) {
                try {
                    Map<String, String> loginparems = Json2ObjectUtil.parserToMap(response);
                    if (loginparems != null) {
                        String msg = loginparems.get("message").toString();
                        Result result = new Result();
                        if (msg != null && msg.length() > 0) {
                            result.setMessage(msg);
                            result.setCode(0);


                            callback.onResponse(result);
                        } else {
                            result.setCode(2);

                            callback.onResponse(result);
                        }


                    }
                } catch (Exception e) {
                    callback.onError(e);
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError error) {
                if (error.getMessage() == null) {
                    error.printStackTrace();
                }
                callback.onError(error);
            }
        };

        // bookType is appended straight to the path, so bookType 2 requests
        // ".../agreebook/agreebook2".
        String url = "http://api." + GBSdkAPI.getInstance().getMainUrl() + "/mobile/game/agreebook/agreebook" + bookType;
        Log.d("CH_log", "addGetTask : " + url);
        // Gets the engine from the context instead of the netEngine field, so this call works even
        // before init has set the field.
        GBInternetEngine.getInstance(context).addGetTask(url, (Map) null, netCallback);

    }

    /**
     * GETs the signed-in user's profile with the user token. Code "1001" opens the login activity
     * in its failure mode, any other code does nothing, and a reply without a code must contain
     * all seven profile fields, which are passed on as extras. Parse and network failures are only
     * printed and never reach the caller.
     */
    public void personalInfoRequest(Activity context) {
        final Activity activity = context;
        IGBNetCallback netCallback = new IGBNetCallback() {

            @Override
            public void onResponse(String response) {
                try {
                    Map<String, String> loginparems = Json2ObjectUtil.parserToMap(response);
                    if (loginparems != null) {
                        if(loginparems.containsKey("code") ) {
                           if(loginparems.get("code").toString().equals("1001")){
                                Intent pinfo = new Intent(activity,NortalioLoginActivity.class);
                                pinfo.putExtra("login_key", "personal_info_fail");
                                activity.startActivity(pinfo);
                            }
                        }else{
                            String Uid = loginparems.get("Uid").toString();
                            String AccID = loginparems.get("AccID").toString();
                            String AccName = loginparems.get("AccName").toString();
                            String AccBirthday = loginparems.get("AccBirthday").toString();
                            String AccEmail = loginparems.get("AccEmail").toString();
                            String AccIDNo = loginparems.get("AccIDNo").toString();
                            String AccPhone = loginparems.get("AccPhone").toString();
                            Intent pinfo = new Intent(activity, NortalioLoginActivity.class);

                            pinfo.putExtra("Uid", Uid);
                            pinfo.putExtra("AccID", AccID);
                            pinfo.putExtra("AccName", AccName);
                            pinfo.putExtra("AccBirthday", AccBirthday);
                            pinfo.putExtra("AccEmail", AccEmail);
                            pinfo.putExtra("AccIDNo", AccIDNo);
                            pinfo.putExtra("AccPhone", AccPhone);
                            pinfo.putExtra("login_key", "personal_info");
                            activity.startActivity(pinfo);
                        }
                    }
                } catch (Exception e) {


                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError error) {
                if (error.getMessage() == null) {
                    error.printStackTrace();
                }

            }
        };

        netEngine.addGetTask("https://auth." + GBSdkAPI.getInstance().getMainUrl() + "/o/user/me", getPersonInfoParames(), netCallback);

    }

    /**
     * Records the chosen server and tells the game host that this user and role entered it. The
     * server id forms the end of the path, so "3" gives ".../game/touch-s3". The reply is ignored.
     */
    public void pushServerIdRequest(String serverid){
        enterGameServerId = serverid;
        IGBNetCallback netCallback = new IGBNetCallback() {

            @Override
            public void onResponse(String response) {


            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();

            }
        };
        String url = "http://" + gameCode + "." + GBSdkAPI.getInstance().getMainUrl()+ "/game/touch-s" + serverid;
        Map<String,String> param = new HashMap<>();
        param.put("Uid",userId);
        param.put("roleID",GBSdkAPI.getInstance().roleID);
        param.put("roleName",GBSdkAPI.getInstance().roleName);
        param.put("platform","android");
        netEngine.addGetTask(url, param, netCallback);
    }

    /**
     * Stores the numeric news code in isShowNotice for the next successful login. A null map or
     * non-numeric code resets it to 0, while a network error leaves the previous value unchanged.
     */
    public void checkNewsRequest(){
        IGBNetCallback netCallback = new IGBNetCallback() {

            @Override
            public void onResponse(String response) {
                try {
                    Map<String,String> result =Json2ObjectUtil.parserToMap(response);
                    if (result.containsKey("code")){

                        isShowNotice = Integer.valueOf(result.get("code").toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    isShowNotice = 0;
                }
            }

            @Override
            public void onError(VolleyError error) {
                error.printStackTrace();

            }
        };
        String url = "http://api." + GBSdkAPI.getInstance().getMainUrl() + "/mobile/game/checkNews/" + gameCode;
        netEngine.addGetTask(url, (Map) null, netCallback);
    }

    /**
     * Bind requests use only the base parameters, without the device fields, and mark the request
     * with params "ExpUser,android".
     */
    private Map<String, String> getBindLoginParames(String account,
                                                    String password) {
        Map<String, String> map = getUserBaseParames();
        map.put("AccID", account);
        map.put("AccPWD", password);
        map.put("partner", "");
        map.put("params", "ExpUser,android");
        return map;
    }

    /**
     * Both values are trimmed, so neither may be null. The Facebook id is sent both as AccID and
     * as AuthUid.
     */
    private Map<String, String> getFacebookLoginParames(String facebookId,
                                                        String email) {
        DevicesInfo devicesInfo = DevicesInfo.getInstance(mActivity);
        Map<String, String> map = getUserDeviceParames();
        map.put("AccID", facebookId.trim());
        map.put("AuthUid", facebookId.trim());
        map.put("AccEmail", email.trim());
        map.put("thirdPlate", "FaceBook");
        map.put("partner", "");
        map.put("ip", devicesInfo.getLocalIpAddress());
        return map;
    }

    // Requests an order id from the server for a Google Play purchase
    public void getGooglePlayOrderIdRequest(Bundle data, final IGBCallback callback) {
        // Without a userId only a toast is shown: no request is sent and the callback is never
        // called.
        if(userId==null){
            CustomerToast.showToast(mActivity, "please login");
        }else{
            payResult = PayResult.getInStance();
            IGBNetCallback netCallBack = new IGBNetCallback() {
                @Override
                public void onResponse(String response) {
                    Map<String, String> map = null;
                    try {
                        map = Json2ObjectUtil.parserToMap(response);
                        System.out.print("getGooglePlayOrderIdRequest-->" + map);
                        // A reply counts as success only if it has an orderId. That id is saved
                        // for verifyOrderRequest and returned to the caller as code 0.
                        if (map != null && map.get("orderId") != null) {
                            heima_order_id = map.get("orderId").toString();
                            payResult.setNortalioOrderId(heima_order_id);
                            payResult.setStatus("success");
                            payResult.setCode(0);
                            payResult.setMessage("获取googleplay订单号成功");
                            callback.onResponse(payResult);
                            GBLog.i("获取googleplay订单号成功");
                        } else {
                            payResult.setStatus("fail");
                            payResult.setCode(2);
                            payResult.setMessage("获取googleplay订单号失败");
                            callback.onResponse(payResult);
                            GBLog.i("获取googleplay订单号失败");
                            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_get_heima_oriderid_fail"));
                        }
                    } catch (Exception e) {
                        // A parse failure only shows a toast. The callback is not called, so the
                        // caller gets no result for this order.
                        CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_get_heima_oriderid_fail"));
                        e.printStackTrace();
                    }

                }

                @Override
                public void onError(VolleyError error) {
                    if (error.getMessage() == null) {
                        error.printStackTrace();
                    }
                    payResult.setStatus("fail");
                    // A network error returns code -1, unlike the code 2 of a reply without an
                    // orderId, so the caller can tell a transport failure from a server refusal.
                    payResult.setCode(-1);
                    payResult.setMessage("获取googleplay订单号错误");
                    GBLog.i("获取googleplay订单号错误");
                    CustomerToast.showToast(mActivity,
                            ResourceUtil.getStringId(mActivity, "nortalio_get_google_orderid_exception"));
                    callback.onResponse(payResult);
                }
            };
            Log.d("CH_log","prepare mobile/pay/googlePurchase");
            netEngine.addPostTask("https://auth." + GBSdkAPI.getInstance().getMainUrl() + "/o/mobile/pay/googlePurchase", getGooglePlayOrderIdParames(data), netCallBack);

        }

    }

    //验证google play订单
    public void verifyOrderRequest(final IGBCallback callback) {
        // Posts the stored purchase data to googlePurchase/<heima_order_id>. An empty or failed
        // reply is retried while GBSdkAPI.countOfVerifyOrder is below 3, and every final failure
        // shows a pay error with the Play order id read from the stored purchase JSON.
        IGBNetCallback netCallBack = new IGBNetCallback() {
            @Override
            public void onResponse(String response) {

                Map<String, String> map = Json2ObjectUtil.parserToMap(response);
                Log.v("verify", "verifyOrderRequest--->" + map);
                if (map != null) {

                    // Code "1000" means the server accepted the purchase. revenue and price are
                    // optional integers and default to 0 when missing.
                    if (map.get("code").toString().equals("1000")) {
                        Result verifyResult = new Result();
                        verifyResult.setMessage("验证成功");
                        verifyResult.setCode(0);
                        verifyResult.setType(GBConstants.GBCallbackType.VERIFY);
                        verifyResult.setStatus("success");
                        if(map.get("revenue")!=null){
                            Log.d("verifyOrderRequest","revenue is"+map.get("revenue").toString());
                            verifyResult.setRevenue(Integer.valueOf(map.get("revenue").toString()));
                        }
                        else{
                            Log.d("verifyOrderRequest","revenue no request");
                            verifyResult.setRevenue(0);
                        }
                        if(map.get("price")!=null){
                            Log.d("verifyOrderRequest","price is"+map.get("price").toString());
                            verifyResult.setPrice(Integer.valueOf(map.get("price").toString()));
                        }
                        else {
                            Log.d("verifyOrderRequest","price no request");
                            verifyResult.setPrice(0);
                        }

                        // A price of 0, including a missing price, triggers a warning toast. The
                        // pay error dialog below appears only when the server explicitly sent "0".
                        if (verifyResult.getPrice() == 0) {
                            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_google_verify_price0"));
                            Log.d("CH_log","verifyResult.getPrice() == 0");

                        }
                        if(map.get("price") != null && map.get("price").toString().equals("0") ){
                            // The key " purchase" has a leading space. It has to match the key
                            // under which the purchase was saved, the same one
                            // getVerifyOrderParames reads.
                            String str_purchase = ShareFileUtil.getSingleString(mActivity, " purchase");
                            Map<String, String> purchase = Json2ObjectUtil.parserToMap(str_purchase);
                            GBSdkAPI.getInstance().showPayErrorMsg(mActivity, "儲值失敗(發送失敗)",
                                    heima_order_id, purchase.get("orderId").toString());
                        }else{
                            CustomerToast.showToast(mActivity, "發送成功");
                        }

                        callback.onResponse(verifyResult);
                    } else {
                        // Any other code reports the server's message with code 2, after showing
                        // the pay error with both order ids.
                        Log.d("CH_log","驗證失敗 code != 1000");
                        String str_purchase = ShareFileUtil.getSingleString(mActivity, " purchase");
                        Map<String, String> purchase = Json2ObjectUtil.parserToMap(str_purchase);
                        GBSdkAPI.getInstance().showPayErrorMsg(mActivity, "儲值失敗(訂單驗證失敗)",
                                heima_order_id, purchase.get("orderId").toString());
                        Result verifyResult = new Result();
                        verifyResult.setMessage(map.get("message").toString());
                        verifyResult.setCode(2);
                        verifyResult.setType(GBConstants.GBCallbackType.VERIFY);
                        verifyResult.setStatus("fail");
                        callback.onResponse(verifyResult);
                    }
                } else {
                    Log.d("CH_log","google_pay_error1");
                    // The counter lives in GBSdkAPI and is increased after each retry is queued.
                    // Starting from 0, the first attempt plus three retries run before the fourth
                    // null reply is reported as a failure.
                    if (GBSdkAPI.getInstance().countOfVerifyOrder < 3) {
                        verifyOrderRequest(callback);
                    } else {
                        Log.d("CH_log","google_pay_error1 count > 3");
                        String str_purchase = ShareFileUtil.getSingleString(mActivity, " purchase");
                        Map<String, String> purchase = Json2ObjectUtil.parserToMap(str_purchase);
                        GBSdkAPI.getInstance().showPayErrorMsg(mActivity, "儲值失敗(api回傳空值)",
                                heima_order_id, purchase.get("orderId").toString());
                        Result verifyResult = new Result();
                        verifyResult.setMessage("api回傳空值");
                        verifyResult.setCode(2);
                        verifyResult.setType(GBConstants.GBCallbackType.VERIFY);
                        verifyResult.setStatus("fail");
                        callback.onResponse(verifyResult);
                    }
                    GBSdkAPI.getInstance().countOfVerifyOrder++;
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.d("CH_log","google_pay_error2");
                // Network errors share the same counter as null replies. The final failure passes
                // the Volley message as the result message.
                if (GBSdkAPI.getInstance().countOfVerifyOrder < 3) {
                    verifyOrderRequest(callback);
                } else {
                    Log.d("CH_log","google_pay_error2 count > 3");
                    String str_purchase = ShareFileUtil.getSingleString(mActivity, " purchase");
                    Map<String, String> purchase = Json2ObjectUtil.parserToMap(str_purchase);
                    GBSdkAPI.getInstance().showPayErrorMsg(mActivity, "儲值失敗(網路問題失敗)",
                            heima_order_id, purchase.get("orderId").toString());
                    Result verifyResult = new Result();
                    verifyResult.setMessage(error.getMessage());
                    verifyResult.setCode(2);
                    verifyResult.setType(GBConstants.GBCallbackType.VERIFY);
                    verifyResult.setStatus("fail");
                    callback.onResponse(verifyResult);
                }
                GBSdkAPI.getInstance().countOfVerifyOrder++;
            }
        };
        netEngine.addPostTask("https://auth." + GBSdkAPI.getInstance().getMainUrl() + "/o/mobile/pay/googlePurchase/" + heima_order_id, getVerifyOrderParames(), netCallBack);
    }

    /**
     * Builds the verification form. The signature and purchase JSON are read from shared
     * preferences, so they must be saved before verifyOrderRequest runs.
     */
    public Map<String, String> getVerifyOrderParames() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("dataSignature", ShareFileUtil.getSingleString(mActivity, "datasign"));
        map.put("purchaseData", ShareFileUtil.getSingleString(mActivity, " purchase"));
        map.put("access_token",accessToken);
        map.put("packageName", mActivity.getPackageName());
        map.put("timestamp", System.currentTimeMillis() + "");
        map.put("gameCode", gameCode);
        GBLog.i("getVerifyOrderParames--->"+map.keySet().toString());
        return map;
    }

    /**
     * A null input returns null. Base64.DEFAULT inserts line breaks and a trailing newline, and
     * getBytes uses the platform default charset.
     */
    private static String encodeByBase64(String str) {
        if (str == null) return null;
        return new String(Base64.encode(str.getBytes(), Base64.DEFAULT));
    }

    /**
     * The Bundle must contain sku, serverId, roleName, roleLevel and payextinfo. A missing one
     * makes toString throw in getGooglePlayOrderIdRequest before any request is queued. payextinfo
     * is sent Base64-encoded as state, and the sku is also kept in productId.
     */
    public Map<String, String> getGooglePlayOrderIdParames(Bundle data) {
        DevicesInfo devicesInfo = DevicesInfo.getInstance(mActivity);
        Map<String, String> map = new HashMap<String, String>();
        productId = data.get("sku").toString();
        System.out.println("getGooglePlayOrderIdParames-->" + data.toString());
        map.put("userId", userId);
        map.put("creditId", "");
        map.put("goodsId", data.get("sku").toString());
        map.put("moneyType", "TWD");
        map.put("serverCode", data.get("serverId").toString());
        map.put("payFrom", "nortalio");
        map.put("roleName", data.get("roleName").toString());
        map.put("roleLevel", data.get("roleLevel").toString());
        map.put("state", encodeByBase64(data.get("payextinfo").toString()));
        map.put("access_token", accessToken);
        map.put("appPlatform", "e00001");
        map.put("gameCode", gameCode);
        map.put("mac", devicesInfo.getLocalMacAddress());
        map.put("imei", devicesInfo.getImei());
        map.put("ip", devicesInfo.getLocalIpAddress());
        map.put("androidid", devicesInfo.getAndroidId());
        map.put("region", "cd");
        map.put("packageName", mActivity.getPackageName());
        map.put("versionCode", devicesInfo.getGameVersion() + "");
        map.put("timestamp", System.currentTimeMillis() + "");

        return map;
    }

    /**
     * Common login form: the device and base parameters, plus account, password, an empty params
     * field and the local IP.
     */
    private Map<String, String> getCommonLoginParames(String account,
                                                      String password) {
        DevicesInfo devicesInfo = DevicesInfo.getInstance(mActivity);
        Map<String, String> map = getUserDeviceParames();
        map.put("AccID", account);
        map.put("AccPWD", password);
        map.put("params", "");
        map.put("ip", devicesInfo.getLocalIpAddress());
        return map;
    }

    /**
     * Sends the same keys as the common login form. Only the endpoint chosen in loginRequest tells
     * a registration apart from a login.
     */
    private Map<String, String> getSignInParames(String account, String password) {
        DevicesInfo devicesInfo = DevicesInfo.getInstance(mActivity);
        Map<String, String> map = getUserDeviceParames();
        map.put("params", "");
        map.put("AccID", account);
        map.put("AccPWD", password);
        map.put("ip", devicesInfo.getLocalIpAddress());
        return map;
    }

    /**
     * Client-credentials grant used by initRequest. It takes the credentials as arguments instead
     * of the stored fields, so it works before they are saved.
     */
    public Map<String, String> getInitParames(String clientId, String clientSecret) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("client_id", clientId);
        map.put("client_secret", clientSecret);
        map.put("grant_type", "client_credentials");
        map.put("scope", "android");
        return map;
    }

    /**
     * The Android id is sent as both AccID and AuthUid, so every tourist login from the same
     * device sends the same identity.
     */
    private Map<String, String> getTouristParames() {
        DevicesInfo devicesInfo = DevicesInfo.getInstance(mActivity);
        Map<String, String> map = getUserDeviceParames();
        map.put("params", "");
        map.put("AccID", devicesInfo.getAndroidId());
        map.put("AuthUid", devicesInfo.getAndroidId());
        map.put("AccEmail", "");
        map.put("thirdPlate", "ExpUser");
        map.put("ip", devicesInfo.getLocalIpAddress());
        return map;
    }

    /**
     * Adds device identity to the base map. The forms are layered: base, then device, then the
     * per-type fields.
     */
    private Map<String, String> getUserDeviceParames() {
        DevicesInfo devicesInfo = DevicesInfo.getInstance(mActivity);
        Map<String, String> map = getUserBaseParames();
        map.put("imei", devicesInfo.getImei());
        map.put("referrer", "");
        map.put("systemVersion", devicesInfo.getSystemVersion());
        map.put("deviceType", devicesInfo.getDevicesName());
        return map;
    }

    /**
     * Fields shared by every login form. The timestamp is milliseconds since the epoch as a
     * string, and access_token is whatever accessToken holds at build time.
     */
    private Map<String, String> getUserBaseParames() {
        DevicesInfo devicesInfo = DevicesInfo.getInstance(mActivity);
        Map<String, String> map = new HashMap<String, String>();
        map.put("mac", devicesInfo.getLocalMacAddress());
        map.put("appPlatform", "e00001");
        map.put("language", "zh_HK");
        map.put("platform", "android");
        map.put("androidid", devicesInfo.getAndroidId());
        map.put("advertiser", "kuaifa_guanggao");
        map.put("region", "ch");
        map.put("packageName", mActivity.getPackageName());

        map.put("versionCode", devicesInfo.getGameVersion() + "");

        map.put("timestamp", System.currentTimeMillis() + "");

        map.put("gameCode", gameCode);
        map.put("access_token",accessToken);
        return map;

    }

    /**
     * Uses loginAccessToken rather than accessToken, and reads server and role ids from GBSdkAPI,
     * so the game must set those before a third-party payment.
     */
    private Map<String, String> getThirdPayParames() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("gameCode", gameCode);
        map.put("serverId",GBSdkAPI.getInstance().serverId);
        map.put("access_token", loginAccessToken);
        map.put("roleID",GBSdkAPI.getInstance().roleID);
        map.put("roleName",GBSdkAPI.getInstance().roleName);
        return map;

    }

    private Map<String, String> getReadInfoParames() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("gameCode", gameCode);
        map.put("timestamp", System.currentTimeMillis() + "");
        return map;
    }
    private Map<String, String> getAgreeBookParames() {
        Map<String, String> map = new HashMap<String, String>();
        return map;

    }

    /**
     * Carries the user token, so the profile request only authenticates after a login or refresh
     * has set it.
     */
    private Map<String, String> getPersonInfoParames() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("access_token", loginAccessToken);
        return map;

    }

    /**
     * Sends the user token with the config request. Before any login this is whatever value
     * loginAccessToken holds, since only login and refresh assign it.
     */
    private Map<String, String> getSomethingParames() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("access_token", loginAccessToken);
        return map;

    }

    /**
     * Posts the account for password recovery. Status "success" shows the sent-to-email toast and
     * any other status a failure toast. The screen is closed in every outcome, and exceptions and
     * network errors also go to notifyChangeError.
     */
    public void findPasswordRequest(final Activity context, String account) {
        IGBNetCallback netCallback = new IGBNetCallback() {

            @Override
            public void onResponse(String response) {
                try {
                    Map<String, String> loginparems = Json2ObjectUtil.parserToMap(response);
                    if (loginparems != null) {
                        String status = loginparems.get("status").toString();
                        // The value is thrown away, but the call still requires the message key.
                        // Without it, toString throws into the catch.
                        loginparems.get("message").toString();
                        if (status.equals("success")) {
                            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_pwd_sent_to_email"));
                        } else {
                            CustomerToast.showToast(mActivity, "密碼輸入錯誤");
                        }
                    }
                    context.finish();
                } catch (Exception e) {
                    context.finish();
                    GBSdkAPI.notifyChangeError(e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                context.finish();
                GBSdkAPI.notifyChangeError(error);
                if (error.getMessage() == null) {
                    error.printStackTrace();
                }
            }
        };
        netEngine.addPostTask("https://auth." + GBSdkAPI.getInstance().getMainUrl() + "/o/mobile/login/forgotPwd", getForgotPwdParames(account), netCallback);

    }

    /**
     * Carries the client or user token currently held in accessToken, so recovery works once init
     * has finished, even without a login.
     */
    private Map<String, String> getForgotPwdParames(String account) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("access_token", accessToken);
        map.put("AccID", account);
        return map;
    }

    /**
     * Loads the game's configuration before init: rule, fan page, agreement, version and notice
     * values, each copied into a public field. It sets netEngine itself because it may run before
     * initRequest. After the version check it either offers an update and stops, sends the user to
     * AgreeActivity, or starts initRequest and the analytics loggers.
     */
    public void getSomethingBeforeInit() {
        Log.d("CH_log","getSomethingBeforeInit");
        IGBNetCallback netCallback = new IGBNetCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d("CH_log","getSomethingBeforeInit onResponse : " + response);
                    Map<String, String> resMap = Json2ObjectUtil.parserToMap(response);
                    if (resMap != null) {
                        // The code is compared as the map value itself, so only a value equal to
                        // the string "1000" passes.
                        if (resMap.containsKey("code")&& resMap.get("code").equals("1000")) {
                            String memRuleUrl = resMap.get("memRuleUrl").toString();
                            Log.d("CH_log","memRuleUrl : " + memRuleUrl);
                            GBHttpHelper.this.memRuleUrl = memRuleUrl;
                            String fansUrl = resMap.get("fbFanUrl").toString();
                            Log.d("CH_log","fbFanUrl : " + fansUrl);
                            GBHttpHelper.this.fansUrl = fansUrl;

                            String book1 = resMap.get("agreebook1").toString();
                            Log.d("CH_log","book1 : " + book1);
                            GBHttpHelper.this.agreeBook1 = book1;
                            String book2 = resMap.get("agreebook2").toString();
                            Log.d("CH_log","book2 : " + book2);
                            GBHttpHelper.this.agreeBook2 = book2;

                            Log.d("CH_log","sendBroadcast");
                            // The broadcast is sent after both agreement texts are stored, so a
                            // receiver can read agreeBook1 and agreeBook2 straight away.
                            Intent agreeBook = new Intent("GetAgreebook");
                            GBSdkAPI.getInstance().mActivity.sendBroadcast(agreeBook);


                            String androidCurrentVersion = resMap.get("androidCurrentVersion").toString();
                            Log.d("CH_log","androidCurrentVersion : " + androidCurrentVersion);
                            GBHttpHelper.this.androidCurrentVersion = androidCurrentVersion;
                            String androidAppUrl = resMap.get("androidAppUrl").toString();
                            Log.d("CH_log","androidAppUrl : " + androidAppUrl);
                            GBHttpHelper.this.androidAppUrl = androidAppUrl;

                            PackageManager packageManager = GBSdkAPI.getInstance().mActivity.getPackageManager();
                            try {
                                PackageInfo packInfo = packageManager.getPackageInfo(GBSdkAPI.getInstance().mActivity.getPackageName(),0);
                                String version = packInfo.versionName;
                                int versionCode = packInfo.versionCode;
                                Log.d("CH_log", "本软件的版本号：" + version + "/" + versionCode);

                                // The server version is compared with the installed versionCode.
                                // For example, server "12" against versionCode 10 in Google mode
                                // shows the update dialog, and init is not started on that path.
                                if (Integer.parseInt(androidCurrentVersion) >  versionCode && GBSdkAPI.getInstance().getGoogleMode()){
                                    Log.d("CH_log", "確認最新版本");
                                    new NortalioDialog(
                                            GBSdkAPI.getInstance().mActivity,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent playIntent = new Intent(GBSdkAPI.getInstance().mActivity,GBGooglePlay.class);
                                                    playIntent.putExtra("url",GBHttpHelper.this.androidAppUrl);
                                                    GBSdkAPI.getInstance().mActivity.startActivity(playIntent);
                                                }
                                            }, "提醒",
                                            "是否更新最新版本", "馬上更新", "").show();
                                }else {
                                    // user_agree defaults to false, so on a first launch the
                                    // agreement screen opens instead of init.
                                    SharedPreferences prefs = GBSdkAPI.getInstance().mActivity.getSharedPreferences("GBDemo",
                                            Context.MODE_PRIVATE);
                                    boolean user_agree = prefs.getBoolean("user_agree", false);
                                    if (!user_agree) {
                                        Intent intent = new Intent();
                                        intent.setClass(GBSdkAPI.getInstance().mActivity, AgreeActivity.class);
                                        GBSdkAPI.getInstance().mActivity.startActivity(intent);
                                    }else {

                                        // Runs only after the user has agreed. The loggers and the
                                        // overlay check are set up right after init is queued.
                                        GBHttpHelper.getInstance().initRequest(GBSdkAPI.getInstance().mActivity,
                                                GBSdkAPI.getInstance().mClientId, GBSdkAPI.getInstance().mClientSecret,
                                                GBSdkAPI.getInstance().gameCode, GBSdkAPI.getInstance().payKey);
                                        GBSdkAPI.getInstance().logger = AppEventsLogger.newLogger(GBSdkAPI.getInstance().mActivity);
                                        GBSdkAPI.getInstance().gbAppsFlyer = GBAppsFlyer.getInstance(GBSdkAPI.getInstance().mActivity);
                                        GBSdkAPI.getInstance().gbAppsFlyer.init();
                                        GBSdkAPI.getInstance().checkResult = PermissionFloatWindowUtils.getInstance().checkCanShowFloatWindow(GBSdkAPI.getInstance().mActivity);
                                        if(GBSdkAPI.getInstance().checkResult){
                                            Log.d("CH_log","浮标已授权，无需提示授权");
                                        }
                                        // On API 24 and later, a missing overlay permission
                                        // triggers a prompt. Older versions mark the check as
                                        // passed without asking.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            if (!GBSdkAPI.getInstance().checkResult){
                                                new NortalioDialog(
                                                        GBSdkAPI.getInstance().mActivity,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                PermissionFloatWindowUtils.getInstance().grantShowFloatWindowPermission(GBSdkAPI.getInstance().mActivity);


                                                            }
                                                        }, "懸浮窗授權",
                                                        ResourceUtil.getStrByRes(GBSdkAPI.getInstance().mActivity,
                                                                "nortalio_dialog_alert_window_please_open"), "前往授權", "取消").show();
                                            }
                                        }else{
                                            GBSdkAPI.getInstance().checkResult = true;
                                        }


                                    }
                                }
                            } catch (Exception e) {  }

                            // Read after the version block, whose exceptions are swallowed, so
                            // noticeUrl is still stored even if androidCurrentVersion was not
                            // numeric.
                            String noticeUrl = resMap.get("noticeUrl").toString();
                            Log.d("CH_log","noticeUrl : " + noticeUrl);
                            GBHttpHelper.this.noticeUrl = noticeUrl;

                        } else {
                            Log.d("CH_log","code != 1000 getSomethingBeforeInit");
                        }
                    } else {
                        Log.d("CH_log","resMap == null getSomethingBeforeInit");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("CH_log","Exception getSomethingBeforeInit"+e);
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.d("CH_log","onError getSomethingBeforeInit");
                // The retry button goes straight to initRequest and skips this configuration
                // request and the agreement check.
                new NortalioDialog(
                        GBSdkAPI.getInstance().mActivity,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GBHttpHelper.getInstance()
                                        .initRequest(GBSdkAPI.getInstance().mActivity,
                                                GBSdkAPI.getInstance().mClientId,
                                                GBSdkAPI.getInstance().mClientSecret,
                                                GBSdkAPI.getInstance().gameCode,
                                                GBSdkAPI.getInstance().payKey);
                            }
                        }, "提醒",
                        "網路異常，請檢查網路狀態", "重試", "").show();
                if (error.getMessage() == null) {
                    error.printStackTrace();
                }
            }
        };
        StringBuilder sb = new StringBuilder("http://api." + GBSdkAPI.getInstance().getMainUrl() + "/mobile/game/");
        sb.append(GBSdkAPI.getInstance().gameCode);
        sb.append("/info/android");
        Log.d("CH_log", "do : " + sb.toString());
        netEngine = GBInternetEngine.getInstance(GBSdkAPI.getInstance().mActivity);
        netEngine.addGetTask(sb.toString(), getSomethingParames(), netCallback);
    }

    /**
     * Fetches the fan page URL. A reply with code "1" overwrites fansUrl, replacing any value set
     * by the configuration request, and failures are only logged.
     */
    public void getFansUrl() {
        IGBNetCallback netCallback = new IGBNetCallback() {

            @Override
            public void onResponse(String response) {
                Log.d("CH_log","onResponse get fanUrl");
                try {
                    GBLog.i("Fans url json = " + response);
                    Map<String, String> resMap = Json2ObjectUtil.parserToMap(response);
                    if (resMap != null) {
                        if (resMap.containsKey("code") && resMap.get("code").equals("1")) {
                            String fansUrl = resMap.get("url").toString();
                            GBLog.i("Fans url  = " + fansUrl);
                            GBHttpHelper.this.fansUrl = fansUrl;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Log.d("CH_log","onError get fanUrl");
                if (error.getMessage() == null) {
                    error.printStackTrace();
                }
            }
        };
        StringBuilder sb = new StringBuilder("http://api." + GBSdkAPI.getInstance().getMainUrl() + "/mobile/game/showGameUrl/");
        sb.append(gameCode);
        // Fixed query that asks for the fan page entry of this game.
        sb.append("?agent=NortaLio&Kind=FanPage");
        GBLog.i("Get fans base url = " + sb.toString());
        netEngine.addGetTask(sb.toString(), (Map) null, netCallback);
        Log.d("CH_log","prepare get fanUrl");
    }

    /**
     * Lets callers compare loginType against the common-login constant without seeing the private
     * field.
     */
    public int getCommonLoginType() {
        return COMMON_LOGIN_REQUEST;
    }

    /**
     * Two steps: GET the profile to learn the AccID, then post the old and new password. On
     * success the new password is saved under pwd for auto-login. A profile reply with a code
     * field, or a network error in the first step, does nothing further and leaves the screen
     * open.
     */
    public void updatePasswordRequest(final Activity context, final String oldpwd, final String newpwd) {
        IGBNetCallback netCallback = new IGBNetCallback() {

            @Override
            public void onResponse(String response) {
                try {
                    Map<String,String> resMap=  Json2ObjectUtil.parserToMap(response);
                    if(resMap!=null)
                    {
                        if( !resMap.containsKey("code")) {
                            // These reads keep no values. They only require that all profile keys
                            // exist, otherwise toString throws into the outer catch and the change
                            // is never sent.
                            resMap.get("Uid").toString();
                            final String AccID = resMap.get("AccID").toString();
                            resMap.get("AccName").toString();
                            resMap.get("AccBirthday").toString();
                            resMap.get("AccEmail").toString();
                            resMap.get("AccIDNo").toString();
                            resMap.get("AccPhone").toString();

                            //=======更改密碼=======

                            IGBNetCallback netCallback = new IGBNetCallback() {

                                @Override
                                public void onResponse(String response) {
                                    try {
                                        Map<String, String> resMap = Json2ObjectUtil.parserToMap(response);
                                        if (resMap != null) {
                                            // Both status and message must be present. Any status
                                            // other than "success" shows the server's message as
                                            // the toast.
                                            String status = resMap.get("status").toString();
                                            String message = resMap.get("message").toString();
                                            if (status.equals("success")) {
                                                Map<String, String> pwdMap = new HashMap<String, String>();
                                                pwdMap.put("pwd", newpwd);
                                                ShareFileUtil.setSharePreference(context, pwdMap);
                                                CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_pwd_update_success"));
                                            } else {
                                                CustomerToast.showToast(mActivity, message);
                                            }
                                        }
                                        context.finish();
                                    } catch (Exception e) {
                                        context.finish();
                                        GBSdkAPI.notifyChangeError(e);
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    context.finish();
                                    GBSdkAPI.notifyChangeError(error);
                                    if (error.getMessage() == null) {
                                        error.printStackTrace();
                                    }
                                }
                            };
                            // The AccID comes from the profile reply, not from the caller, so the
                            // change always applies to the account behind the current token.
                            netEngine.addPostTask("https://auth." + GBSdkAPI.getInstance().getMainUrl() + "/o/mobile/login/changePwd", getUpdatePwdParames(oldpwd, newpwd, AccID), netCallback);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // A failed profile request is only printed. The screen stays open and no error reaches
            // GBSdkAPI.
            @Override
            public void onError(VolleyError error) {
                if (error.getMessage() == null) {
                    error.printStackTrace();
                }

            }
        };
        netEngine.addGetTask("https://auth." + GBSdkAPI.getInstance().getMainUrl() + "/o/user/me", getPersonInfoParames(), netCallback);

    }
    /**
     * Sends the current accessToken together with the old password, the new password and the
     * account id.
     */
    private Map<String, String> getUpdatePwdParames(String oldpwd, String newpwd, String ID) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("access_token", accessToken);
        map.put("AccPWD",oldpwd);
        map.put("newPwd",newpwd);
        map.put("AccID",ID);
        return map;
    }

}
