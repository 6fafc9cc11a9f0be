/*
 * Shows customer service a text page built from the kept user name, the server id GBHttpHelper
 * holds and the role name GBSdkAPI holds.
 */
package com.nortalio.sdk.customerservice;

import android.os.Bundle;
import android.widget.TextView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.usersystem.BaseActivity;
import com.nortalio.sdk.util.ShareFileUtil;

/**
 * 客服中心: 显示帐号, 伺服器与角色, 供客服查询
 */
public class CustomerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The values are read once, when the page is created, so changes made while it is open do
        // not show.
        setContentView(R.layout.nortalio_message);
        ((TextView) findViewById(R.id.txt_message)).setText(getString(R.string.nortalio_customer_info,
                ShareFileUtil.getSingleString(this, "user_name"), GBHttpHelper.getInstance().enterGameServerId,
                GBSdkAPI.getInstance().roleName));
    }
}
