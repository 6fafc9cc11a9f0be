/*
 * Loads the fans page URL held by GBHttpHelper into a web view. The URL is read once, when the
 * page opens.
 */
package com.nortalio.sdk.other;

import android.os.Bundle;
import android.webkit.WebView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.usersystem.BaseActivity;

/**
 * 粉丝官网页面
 */
public class NortalioFansActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nortalio_web);
        ((WebView) findViewById(R.id.web_view)).loadUrl(GBHttpHelper.getInstance().fansUrl);
    }
}
