/*
 * Entry screen that records the screen width for other classes, sends a user who already has a
 * stored access token on to MainActivity, and otherwise waits for the login button. Tapping it
 * creates an InstaImpl with an AuthListener attached. The result arrives as a broadcast on
 * ACTION_RESPONSE, which ResponseListener turns into opening MainActivity and closing this screen.
 * The receiver is registered in onResume and unregistered in onPause, so broadcasts are handled
 * only while the screen is in the foreground.
 */
package com.zaltefen.selnevia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import com.ixbedor.AISCommon;
import com.bribedor.selnevia.R;
import com.selnevia.comman.InstaImpl;
import com.selnevia.comman.SessionStore;
import com.selnevia.comman.Uttil;

public class Splash extends Activity implements View.OnClickListener {

	ImageButton btnLogin;
	private InstaImpl mInstaImpl;
	private ResponseListener mResponseListener;
	private SessionStore sessionStore;
	/**
	 * Screen width in pixels, read by GridAdapter to size grid cells; it stays 0 until this
	 * activity's onCreate has run.
	 */
	public static int width;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		btnLogin = (ImageButton) findViewById(R.id.btn_login);

		width = new AISCommon(this).getScreenSizeInPixels()[0];
		
		/*
		 * Store Sesstion
		 */
		sessionStore = new SessionStore(this);
		Log.d("session", sessionStore.getInstaAccessToken()+"");
		// finish does not stop onCreate, so the rest of the method still runs for a screen that is
		// closing.
		if (sessionStore.getInstaAccessToken() != null) {
			startActivity(new Intent(Splash.this, MainActivity.class));
			finish();
		}

		btnLogin.setOnClickListener(this);

		mResponseListener = new ResponseListener();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onClick(View v) {
		// Each tap makes a new InstaImpl, replacing the one from any earlier tap.
		mInstaImpl = new InstaImpl(this);
		mInstaImpl.setAuthAuthenticationListener(new AuthListener());
	}

	public class AuthListener implements InstaImpl.AuthAuthenticationListener {

		@Override
		public void onSuccess() {
			// Both callbacks only log; moving on to MainActivity happens through the broadcast.
			Log.e("Success", "Success to get access token");
		}

		@Override
		public void onFail(String error) {
			Log.e("Fail", "Failed to get access token");
		}
	}

	public class ResponseListener extends BroadcastReceiver {
		public static final String ACTION_RESPONSE = "com.zaltefen.selnevia.responselistener";
		public static final String EXTRA_NAME = "extra-name";
		public static final String EXTRA_ACCESS_TOKEN = "extra-access-token";

		@Override
		public void onReceive(Context context, Intent intent) {
			// The dialog is dismissed only if login was started; a broadcast arriving before any
			// tap still opens MainActivity.
			if (mInstaImpl != null)
				mInstaImpl.dismissDialog();
			startActivity(new Intent(Splash.this, MainActivity.class));
			finish();

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points the shared current-activity reference at this screen while it is in front.
		Uttil.currentActivity = Splash.this;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ResponseListener.ACTION_RESPONSE);
		registerReceiver(mResponseListener, intentFilter);

	}

	@Override
	protected void onPause() {
		unregisterReceiver(mResponseListener);
		super.onPause();
	}

}
