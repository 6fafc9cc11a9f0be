/*
 * Runs a Google Play purchase for the "sku" extra, tagged with the "nortalio_orderId" extra. It
 * keeps the returned purchase data and signature in shared preferences, then asks GBSdkAPI to
 * verify the order. Every path fills the shared PayResult as a PAY result and passes it to
 * GBSdkAPI.notifyChanged before the page closes. The code is 1 when no purchase came back, 2 when
 * verification ended in an exception, and otherwise the server's own code, together with its
 * price.
 */
package com.nortalio.sdk.payment;

import android.os.Bundle;

import com.nortalio.sdk.callback.GBConstants;
import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.PayResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.usersystem.BaseActivity;
import com.nortalio.sdk.util.ShareFileUtil;

import java.util.HashMap;
import java.util.Map;

import standin.GooglePlayBilling;

/**
 * Google Play 支付: 购买 sku, 付款后保存购买数据与签名, 交给服务器验证, 再把结果作为 PAY 通知
 */
public class NortalioPayActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        String[] purchase = GooglePlayBilling.purchase(this, extras.getString("sku"), extras.getString("nortalio_orderId"));
        if (purchase == null) {
            notifyPay(1, "未完成付款", "fail", 0);
            finish();
            return;
        }
        Map<String, String> kept = new HashMap<String, String>();
        kept.put(" purchase", purchase[0]);
        kept.put("datasign", purchase[1]);
        // The values are stored before verification starts, so they stay on the device even if
        // verifyOrder never answers.
        ShareFileUtil.setSharePreference(this, kept);
        GBSdkAPI.getInstance().verifyOrder(new IGBCallback() {
            @Override
            public void onResponse(Result result) {
                // Only code 0 gives status "success". For example, code 5 gives "fail", with the
                // server's message and price.
                notifyPay(result.getCode(), result.getMessage(), result.getCode() == 0 ? "success" : "fail", result.getPrice());
                finish();
            }

            @Override
            public void onError(Exception e) {
                notifyPay(2, e.toString(), "fail", 0);
                finish();
            }
        });
    }

    private static void notifyPay(int code, String message, String status, int price) {
        PayResult result = PayResult.getInStance();
        result.setType(GBConstants.GBCallbackType.PAY);
        result.setCode(code);
        result.setMessage(message);
        result.setStatus(status);
        result.setPrice(price);
        GBSdkAPI.notifyChanged(result);
    }
}
