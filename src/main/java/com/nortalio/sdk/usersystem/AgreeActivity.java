/*
 * Shows the two agreement texts held by GBHttpHelper. On agree, it records consent, closes and
 * starts GBHttpHelper's pre-init requests again. A "GetAgreebook" broadcast re-reads the texts, so
 * they update if they arrive after the page opened. The receiver is registered in onCreate and
 * unregistered in onDestroy, so the two calls must stay paired.
 */
package com.nortalio.sdk.usersystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.http.GBHttpHelper;

/**
 * 首次初始化时的用户协议; 同意后保存 user_agree 并重新初始化
 */
public class AgreeActivity extends BaseActivity {

    private final BroadcastReceiver agreeBookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showBooks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nortalio_agree);
        showBooks();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The export flag exists from API 33 on; RECEIVER_NOT_EXPORTED accepts only broadcasts
            // sent from this app.
            registerReceiver(agreeBookReceiver, new IntentFilter("GetAgreebook"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(agreeBookReceiver, new IntentFilter("GetAgreebook"));
        }
        findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commit writes synchronously, so the consent flag is stored before init is
                // started again below.
                getSharedPreferences("GBDemo", Context.MODE_PRIVATE).edit().putBoolean("user_agree", true).commit();
                finish();
                GBHttpHelper.getInstance().getSomethingBeforeInit();
            }
        });
    }

    private void showBooks() {
        ((TextView) findViewById(R.id.txt_agree_book1)).setText(GBHttpHelper.getInstance().agreeBook1);
        ((TextView) findViewById(R.id.txt_agree_book2)).setText(GBHttpHelper.getInstance().agreeBook2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(agreeBookReceiver);
    }
}
