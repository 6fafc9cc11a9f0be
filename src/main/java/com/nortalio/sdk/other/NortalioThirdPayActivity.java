/*
 * Asks GBHttpHelper for a third-party payment page and shows it in a web view. On error it shows
 * the exception in a toast and closes.
 */
package com.nortalio.sdk.other;

import android.os.Bundle;
import android.webkit.WebView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.usersystem.BaseActivity;
import com.nortalio.sdk.util.CustomerToast;

/**
 * 第三方支付页面: 显示服务器返回的支付页
 */
public class NortalioThirdPayActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nortalio_web);
        final WebView webView = (WebView) findViewById(R.id.web_view);
        GBHttpHelper.getInstance().thirdPayRequest(this, new IGBCallback() {
            @Override
            public void onResponse(Result result) {
                // The result's message is the page's HTML itself, not a URL. With a null base URL,
                // relative links have nothing to resolve against.
                webView.loadDataWithBaseURL(null, result.getMessage(), "text/html", "utf-8", null);
            }

            @Override
            public void onError(Exception e) {
                CustomerToast.showToast(NortalioThirdPayActivity.this, e.toString());
                // Closing here means a failed request leaves no blank page open.
                finish();
            }
        });
    }
}
