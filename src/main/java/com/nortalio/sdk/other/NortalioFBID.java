/*
 * Shows the kept Facebook ID when the last login was made through Facebook, and a "none" text
 * otherwise.
 */
package com.nortalio.sdk.other;

import android.os.Bundle;
import android.widget.TextView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.usersystem.BaseActivity;
import com.nortalio.sdk.util.ShareFileUtil;

/**
 * 显示 Facebook 登录的 Facebook ID (登录时保存在 pwd)
 */
public class NortalioFBID extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nortalio_message);
        TextView text = (TextView) findViewById(R.id.txt_message);
        // Only the string "1" counts; any other value, or no value, means not a Facebook login.
        if ("1".equals(ShareFileUtil.getSingleString(this, "facebook_login"))) {
            // Also copies the value into GBSdkAPI, so opening this page refreshes its facebookID
            // field.
            GBSdkAPI.getInstance().facebookID = ShareFileUtil.getSingleString(this, "pwd");
            text.setText(getString(R.string.nortalio_fb_id, GBSdkAPI.getInstance().facebookID));
        } else {
            text.setText(R.string.nortalio_fb_id_none);
        }
    }
}
