/*
 * Has no layout of its own: onCreate starts an ACTION_VIEW intent for the extra's URL and finishes
 * in the same call.
 */
package com.nortalio.sdk.other;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * 打开商店更新页面 (extra "url") 后关闭
 */
public class GBGooglePlay extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("url"))));
        finish();
    }
}
