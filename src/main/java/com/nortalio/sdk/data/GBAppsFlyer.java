package com.nortalio.sdk.data;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.DebugLogQueue;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.log.GBLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that sends AppsFlyer events. Every event uses the Activity captured by the first
 * getInstance call.
 */
public class GBAppsFlyer {

        private GBAppsFlyer(){}

        public static final String LOG_TAG = "GBStatisticsAppsFlyer";
        private static GBAppsFlyer instance;
        private static Activity activity;

        /**
         * Holds the last user id read from GBHttpHelper. doTjLogin, doGBFirstLogin and doEnterGame
         * refresh it. The other methods send whatever value was stored last, which is "" before
         * any refresh.
         */
        public String userid="";

        /**
         * Only the first call stores its activity. Later calls return the same instance and ignore
         * their argument.
         */
        public static synchronized GBAppsFlyer getInstance(Activity activity){

            if(instance==null){
                instance = new GBAppsFlyer();
                GBAppsFlyer.activity   = activity;
            }
            return instance;
        }
    /**
     * Reads APPSFLYER_KEY from the application meta-data. If reading the meta-data throws,
     * sendTracking is skipped. The conversion listener below is registered either way.
     */
    public void init(){
            //SDKinit
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),PackageManager.GET_META_DATA).metaData;
            String APPSFLYER_KEY = metaData.getString("APPSFLYER_KEY");
            AppsFlyerLib.setAppsFlyerKey(APPSFLYER_KEY);
            AppsFlyerLib.sendTracking(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Conversion and attribution results are only logged here and are not kept.
        AppsFlyerLib.registerConversionListener(activity, new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                DebugLogQueue.getInstance().push("\nGot conversion data from server");
                for (String attrName : conversionData.keySet()) {
                    Log.d(LOG_TAG, "attribute: " + attrName + " = " + (String) conversionData.get(attrName));
                }
            }

            @Override
            public void onInstallConversionFailure(String errorMessage) {
                Log.d(LOG_TAG, "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                printMap(conversionData);
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(LOG_TAG, "error onAttributionFailure : "  + errorMessage);
            }

            private void printMap(Map<String, String> data) {
                for (String key : data.keySet())
                    Log.d(LOG_TAG, key + "=" + data.get(key));
            }
        });

    }
        public void onResume() {
            AppsFlyerLib.onActivityResume(activity);
        }

        public void onPause() {
            AppsFlyerLib.onActivityPause(activity);
        }

        /**
         * The login type is sent as af_content_type under the af_login event.
         */
        public void doTjLogin(GBStatisticsParames gbStatisticsParames){
            //LoginData
            String loginType = gbStatisticsParames.getLoginType();
            String serverId = gbStatisticsParames.getServerId();
            Map<String, Object> eventValue = new HashMap<String, Object>();
            this.userid = GBHttpHelper.getInstance().userId;
            eventValue.put("af_customer_user_id",this.userid);//User id
            eventValue.put("af_content_type",loginType);//Login type
            AppsFlyerLib.trackEvent(activity, "af_login", eventValue);
        }


    /**
     * Sends the same af_login event as doTjLogin, but with an empty login type.
     */
    public void doGBFirstLogin(int periodOfTime) {
        this.userid = GBHttpHelper.getInstance().userId;
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_customer_user_id",this.userid);//User id
        eventValue.put("af_content_type","");//Login type
        AppsFlyerLib.trackEvent(activity,"af_login",eventValue);
    }

        public void doTjPay(GBStatisticsParames gbStatisticsParames){
            GBLog.i(gbStatisticsParames.toString());
            String txId            = gbStatisticsParames.getPayOrderNumber();   //訂單號
            int    currencyType    = gbStatisticsParames.getPayAmount();   //交易總額
            String currencyAmount  = "";
            if(gbStatisticsParames.getCurrencyType()!=null){
                currencyAmount  = gbStatisticsParames.getCurrencyType();   //交易幣種
            }
            // The payment type defaults to "GooglePay" when none is set.
            String virtualCurrencyType   = "GooglePay";     //Payment model
            if(gbStatisticsParames.getPaymentType()!=null){
                virtualCurrencyType = gbStatisticsParames.getPaymentType();    //Payment model
            }
            // A product count of 0 is treated as unset and becomes 1.
            int virtualCurrencyAmount    = 1;      //產品數量
            if(gbStatisticsParames.getProductNum()!=0){
                virtualCurrencyAmount = gbStatisticsParames.getProductNum();    //產品數量
            }
            String virtualCurrencyUserId      = gbStatisticsParames.getProductId();   //商品ID

            Map<String, Object> eventValue = new HashMap();

            eventValue.put("af_receipt_id",txId);//Order number
            eventValue.put("af_content_type",virtualCurrencyType);//模式
            eventValue.put("af_price",currencyType);//金额
            eventValue.put("af_customer_user_id", this.userid);//唯一标识
            eventValue.put("af_content_id", virtualCurrencyUserId);//Item number
            eventValue.put("af_quantity",virtualCurrencyAmount);//Product quantity
            AppsFlyerLib.trackEvent(activity, "af_purchase", eventValue);
        }
        /**
         * Create role
         *
         * **/
        public void doGBCreateRole(){
            // Sends no parameters. doTjCreateRole sends the same event name with role details.
            AppsFlyerLib.trackEvent(activity, "af_creat_role",null);
        }
        /**
         * Level achievement
         *
         * **/
        public void doGBAchievedLevel(String level){
            // The level becomes part of the event name, so each level is a separate event. For
            // example, level "3" gives af_level_achieved_3.
            AppsFlyerLib.trackEvent(activity, "af_level_achieved_"+level,null);
        }
        /**
         * Activation point
         *
         * **/
        public void doGBAchievedApp(){
            AppsFlyerLib.trackEvent(activity, "af_achieved_app",null);
        }
        /**
         * First user type
         *
         * **/
        public void doGBFirstUserType(String usertype){
            // usertype is appended to the event name, giving one event per user type.
            AppsFlyerLib.trackEvent(activity, "af_first_user_type_"+usertype,null);
        }
        /**
         * Paying for users
         *
         * **/
        public void doGBPurchase(String paymentName,int payment){
            // The currency is always TWD. payment is sent unchanged as af_revenue.
            String currencyType = "TWD";
            Map<String, Object> eventValue = new HashMap();
            eventValue.put("af_content_id", paymentName);
            eventValue.put("af_currency", currencyType);
            eventValue.put("af_revenue", payment);
            AppsFlyerLib.trackEvent(activity, "af_purchase",eventValue);
        }
        /**
         * First recharge
         *
         * **/
        public void doGBFirstPurchase(){
            AppsFlyerLib.trackEvent(activity, "af_first_purchase",null);
        }
        /**
         * Recharge reaching 5,000
         *
         * **/
        public void doGBFirstPurchase5000(){
            AppsFlyerLib.trackEvent(activity, "af_purchase_5000",null);
        }
        /**
         * Recharge reaching 10,000
         *
         * **/
        public void doGBFirstPurchase10000(){
            AppsFlyerLib.trackEvent(activity, "af_purchase_10000",null);
        }


        public void doTjCreateRole(GBStatisticsParames gbStatisticsParames){
            String roleName    = gbStatisticsParames.getRoleName();       //角色姓名
            String roleId      = gbStatisticsParames.getRoleId();      	//游戏内角色ID
            String serverId    = gbStatisticsParames.getServerId();       //服务器id
            String roleLevel   = gbStatisticsParames.getRoleLevel();      		//角色等级

            Map<String, Object> eventValue = new HashMap();
            // Uses the stored userid without reading it again from GBHttpHelper.
            eventValue.put("af_customer_user_id", userid);//User id
            eventValue.put("af_content_id", serverId);//Server id
            eventValue.put("af_role_name",roleName);//Role name
            eventValue.put("af_role_id",roleId);//Role ID
            AppsFlyerLib.trackEvent(activity,"af_creat_role",eventValue);
        }

        public void doEnterGame(GBStatisticsParames gbStatisticsParames){
            // userid is refreshed before sending, so af_content_view carries the current user id.
            this.userid = GBHttpHelper.getInstance().userId;
            String roleName   = gbStatisticsParames.getRoleName();		//role name
            String roleId     = gbStatisticsParames.getRoleId();
            String serverId   = gbStatisticsParames.getServerId();
            String roleLevel  = gbStatisticsParames.getRoleLevel();		//角色等级

            Map<String, Object> eventValue = new HashMap();
            eventValue.put("af_customer_user_id", this.userid);
            eventValue.put("af_level",roleLevel);//User level
            eventValue.put("af_content_id",serverId);//Server id
            eventValue.put("af_role_name",roleName);//Role name
            eventValue.put("af_role_id",roleId);//Role ID
            AppsFlyerLib.trackEvent(activity,"af_content_view",eventValue);

        }

        public void doTjExitGame(){
            AppsFlyerLib.trackEvent(activity,"af_exit_game",null);
        }

        /**
         * Upload role name, ID, level, etc
         **/
        public void doTjUpgrade(GBStatisticsParames gbStatisticsParames){
            String serverId  = gbStatisticsParames.getServerId();
            String roleLevel = gbStatisticsParames.getRoleLevel();
            String roleName  = gbStatisticsParames.getRoleName();
            String roleId    = gbStatisticsParames.getRoleId();

            Map<String, Object> eventValue = new HashMap();
            eventValue.put("af_content_id",serverId);//Server id
            // userid is not refreshed here. It holds the value left by the last login or
            // enter-game call.
            eventValue.put("af_customer_user_id",userid);//User id
            eventValue.put("af_level",roleLevel);//Level
            eventValue.put("af_role_name",roleName);//role name
            eventValue.put("af_role_id",roleId);//Role ID
            AppsFlyerLib.trackEvent(activity,  "af_update",eventValue);
        }

}
