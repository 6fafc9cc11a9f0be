/*
 * Builds one of several member pages in onCreate from the "login_key" extra, and closes at once on
 * an unknown or missing key. Form pages check that their trimmed fields are filled, then pass the
 * values and this activity to a GBHttpHelper request, which does the rest. editAccount and
 * editPassword are set only by showLogin or showBindAccount, so readFields, account and password
 * work only after one of those has run.
 */
package com.nortalio.sdk.usersystem;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.util.CustomerToast;
import com.nortalio.sdk.util.ShareFileUtil;

/**
 * 会员页面, 由 extra "login_key" 决定显示哪一页:
 * login, welcome, notice, update_password, personal_info, personal_info_fail, account_manager
 */
public class NortalioLoginActivity extends BaseActivity {
    /**
     * Milliseconds the welcome page stays open before it closes itself.
     */
    private static final long WELCOME_TIME = 2000;

    private EditText editAccount;
    private EditText editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra("login_key");
        if ("login".equals(key)) {
            showLogin();
        } else if ("welcome".equals(key)) {
            showMessage(getString(R.string.nortalio_welcome, getIntent().getStringExtra("user_name")));
            // Created here, the Handler posts to the main looper, so finish runs on the main
            // thread after WELCOME_TIME.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, WELCOME_TIME);
        } else if ("notice".equals(key)) {
            // The notice URL is read from GBHttpHelper once, when the page is built.
            setContentView(R.layout.nortalio_web);
            ((WebView) findViewById(R.id.web_view)).loadUrl(GBHttpHelper.getInstance().noticeUrl);
        } else if ("update_password".equals(key)) {
            showUpdatePassword();
        } else if ("personal_info".equals(key)) {
            // Each placeholder is filled from the string extra of the same name, and a missing
            // extra passes null.
            showMessage(getString(R.string.nortalio_personal_info, extra("Uid"), extra("AccID"), extra("AccName"),
                    extra("AccBirthday"), extra("AccEmail"), extra("AccIDNo"), extra("AccPhone")));
        } else if ("personal_info_fail".equals(key)) {
            showMessage(getString(R.string.nortalio_personal_info_fail));
        } else if ("account_manager".equals(key)) {
            showBindAccount();
        } else {
            // An unknown key shows nothing and closes, so a new page needs its own branch above.
            finish();
        }
    }

    private String extra(String name) {
        return getIntent().getStringExtra(name);
    }

    /**
     * Swaps in the shared message layout, so every text-only page looks the same.
     */
    private void showMessage(String text) {
        setContentView(R.layout.nortalio_message);
        ((TextView) findViewById(R.id.txt_message)).setText(text);
    }

    /**
     * True with both fields filled; otherwise a toast asks for them.
     */
    private boolean readFields() {
        // Values are checked after trimming, so a field holding only spaces counts as empty.
        if (TextUtils.isEmpty(editAccount.getText().toString().trim()) || TextUtils.isEmpty(editPassword.getText().toString().trim())) {
            CustomerToast.showToast(this, R.string.nortalio_input_empty);
            return false;
        }
        return true;
    }

    private String account() {
        return editAccount.getText().toString().trim();
    }

    private String password() {
        return editPassword.getText().toString().trim();
    }

    private void showLogin() {
        setContentView(R.layout.nortalio_login_page);
        editAccount = (EditText) findViewById(R.id.edit_account);
        editPassword = (EditText) findViewById(R.id.edit_password);
        String pwd = ShareFileUtil.getSingleString(this, "pwd");
        // a guest's or a Facebook login's kept values are no account and password to show
        if (!"1".equals(ShareFileUtil.getSingleString(this, "facebook_login")) && !"is_tourist_login".equals(pwd) && !"0".equals(pwd)) {
            // Prefills the last saved account and password, so a returning user can log in with
            // one tap.
            editAccount.setText(ShareFileUtil.getSingleString(this, "user_name"));
            editPassword.setText(pwd);
        }
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (readFields()) {
                    // Nothing is sent until both fields are filled.
                    GBHttpHelper.getInstance().commonLoginRequest(NortalioLoginActivity.this, account(), password());
                }
            }
        });
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (readFields()) {
                    // Uses the same two fields as login; only the request sent differs.
                    GBHttpHelper.getInstance().signInRequest(NortalioLoginActivity.this, account(), password());
                }
            }
        });
        findViewById(R.id.btn_guest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A guest login needs no fields, so no check runs first.
                GBHttpHelper.getInstance().touristInRequest(NortalioLoginActivity.this);
            }
        });
        findViewById(R.id.btn_forgot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the account is needed here; the password field is never read.
                if (TextUtils.isEmpty(account())) {
                    CustomerToast.showToast(NortalioLoginActivity.this, R.string.nortalio_input_empty);
                } else {
                    GBHttpHelper.getInstance().findPasswordRequest(NortalioLoginActivity.this, account());
                }
            }
        });
    }

    private void showUpdatePassword() {
        setContentView(R.layout.nortalio_update_password);
        final EditText oldPassword = (EditText) findViewById(R.id.edit_old_password);
        final EditText newPassword = (EditText) findViewById(R.id.edit_new_password);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String oldPwd = oldPassword.getText().toString().trim();
                String newPwd = newPassword.getText().toString().trim();
                // If either field is blank after trimming, no request is sent and the same toast
                // as on the login page appears.
                if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
                    CustomerToast.showToast(NortalioLoginActivity.this, R.string.nortalio_input_empty);
                } else {
                    GBHttpHelper.getInstance().updatePasswordRequest(NortalioLoginActivity.this, oldPwd, newPwd);
                }
            }
        });
    }

    private void showBindAccount() {
        setContentView(R.layout.nortalio_bind_account);
        // Points the shared fields at this layout's views, so readFields checks the bind form.
        editAccount = (EditText) findViewById(R.id.edit_account);
        editPassword = (EditText) findViewById(R.id.edit_password);
        findViewById(R.id.btn_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (readFields()) {
                    GBHttpHelper.getInstance().bindAccountRequest(NortalioLoginActivity.this, account(), password());
                }
            }
        });
    }
}
