package com.nortalio.sdk;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.InitResult;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.data.GBStatisticsParames;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.usersystem.BaseActivity;
import com.nortalio.sdk.util.CustomerToast;

/**
 * 測試用 Activity
 * 
 * */
public class MainAc extends BaseActivity implements View.OnClickListener {

	GBSdkAPI gbSdkAPI;
	AppEventsLogger logger;
	
	private static final String CLIENT_ID     = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	
	Button btn_init, btn_login, btn_google_pay, btn_in_game, btn_create_role, btn_role_level;
	EditText edit_acct, edit_pwd;
	TextView txtContent;
	
	String accessToken = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_main);
		
		btn_init = (Button) findViewById(R.id.btn_init);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_google_pay = (Button) findViewById(R.id.btn_google_pay);
		btn_in_game = (Button) findViewById(R.id.btn_in_game);
		btn_create_role = (Button) findViewById(R.id.btn_create_role);
		btn_role_level = (Button) findViewById(R.id.btn_role_level);

		btn_init.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		btn_google_pay.setOnClickListener(this);
		btn_in_game.setOnClickListener(this);
		btn_create_role.setOnClickListener(this);
		btn_role_level.setOnClickListener(this);

		txtContent = (TextView) findViewById(R.id.txtContent);
		
		edit_acct = (EditText) findViewById(R.id.edit_acct);
		edit_pwd  = (EditText) findViewById(R.id.edit_pwd );

		gbSdkAPI = GBSdkAPI.getInstance();

		// Init and login results arrive only through this callback. It is unregistered in
		// onDestroy, so each new instance of this activity registers its own.
		gbSdkAPI.registeredCallback(mGbCallback);
		
		/**FACEBOOK*/
		logger = AppEventsLogger.newLogger(this);
	}

	/**
	 * Handles SDK results by type. Only code 0 counts as success, and result types other than INIT
	 * and LOGIN are ignored.
	 */
	IGBCallback mGbCallback = new IGBCallback() {

		@SuppressLint("SetTextI18n")
		@Override
		public void onResponse(Result result) {

			switch (result.getType()) {
				case INIT:
					InitResult initResult = (InitResult) result;
					if (initResult.getCode() == 0) {
						// accessToken stays an empty string until an init result with code 0
						// arrives.
						accessToken = initResult.getAccessAoken();
                        txtContent.setText(accessToken);
                        Log.e("accessToken",accessToken);
					}
					break;
				case LOGIN:
					LoginResult loginResult = (LoginResult) result;
					if (loginResult.getCode() == 0) {
                        txtContent.setText(loginResult.getMessage()+"\n"+loginResult.getUserId()+"\n"+loginResult.getUserName());
                        Log.e("loginResult",loginResult.toString());
					} else {
						txtContent.setText(loginResult.getMessage());
                        Log.e("loginResult",loginResult.toString());
					}
					break;
				default:
					break;
			}

		}

		@Override
		public void onError(Exception e) {
			// 返回异常管理
			e.printStackTrace();
			txtContent.setText("返回异常");
		}
	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Every action except init needs a non-null gameCode. Login also refuses when a member is
		// already logged in.
		if (id == R.id.btn_init) {
			
			//for Android 指定分区id的方式调用初始化方法
			gbSdkAPI.init(MainAc.this, "YOUR_APP_ID",
									   "YOUR_APP_KEY",
									   "KWU",
									   "",
									   0);
			
		} else if (id == R.id.btn_login) {
			// This check comes before the gameCode check, so an already logged-in user sees this
			// message first.
			if (GBHttpHelper.getInstance().isLogin) {
				CustomerToast.showToast(this, "會員已登入");
				return;
			}
			if (GBHttpHelper.getInstance().gameCode == null) {
				CustomerToast.showToast(this, "尚未初始化");
				return;
			}
			test_common_login();
		} else if (id == R.id.btn_google_pay) {
			if (GBHttpHelper.getInstance().gameCode == null) {
				CustomerToast.showToast(this, "尚未初始化");
				return;
			}
			test_google_getorderID();
		} else if (id == R.id.btn_in_game) {
			if (GBHttpHelper.getInstance().gameCode == null) {
				CustomerToast.showToast(this, "尚未初始化");
				return;
			}
			test_TjEnterGame();
			
		} else if (id == R.id.btn_create_role) {
			if (GBHttpHelper.getInstance().gameCode == null) {
				CustomerToast.showToast(this, "尚未初始化");
				return;
			}
			gbSdkAPI.logCreateRoleEvent();
			
		} else if (id == R.id.btn_role_level) {
			if (GBHttpHelper.getInstance().gameCode == null) {
				CustomerToast.showToast(this, "尚未初始化");
				return;
			}
			gbSdkAPI.logAchievedLevelEvent("3");
			
		}
	}

	/**
	 * login interface example
	 */
	private void test_common_login() {
		gbSdkAPI.login();
	}

	/**
	 * pay interface example
	 */
	private void test_google_getorderID() {
		// Pay parameters travel as Bundle entries. The amount is a string such as "30", not a
		// number.
		Bundle bundle = new Bundle();
		bundle.putString("amount", "30");
		bundle.putBoolean("debug_mode", false);
		bundle.putString("sku", "bwu_60_gold");
		bundle.putString("productName", "商品名称");
		bundle.putString("orderNumber", "订单号0000001");
		bundle.putString("payextinfo", "扩展透传信息");
		gbSdkAPI.pay(bundle);
	}

	private void test_TjEnterGame() {
		GBStatisticsParames gbStatisticsParames = new GBStatisticsParames();
		gbStatisticsParames.setRoleName("test1");
		gbStatisticsParames.setRoleId("1");
		gbStatisticsParames.setServerId("1001");
		gbStatisticsParames.setRoleLevel("1");

		gbSdkAPI.doEnterGame(gbStatisticsParames);

	}

	@Override
	protected void onResume() {
		super.onResume();
		/*
		 * SDK 建议游戏接入以下两个生命周期回调方法，接入到显示Activity的onResume 和 onPause 调用
		 */
		gbSdkAPI.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		gbSdkAPI.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registeredCallback in onCreate, so results stop reaching this activity once
		// it is destroyed.
		gbSdkAPI.unregisteredCallback(mGbCallback);
	}

}
