package com.selnevia.comman;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bribedor.selnevia.R;
import com.google.gson.Gson;
import com.zaltefen.selnevia.Splash;

import java.io.InputStreamReader;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Instagram sign-in: a dialog with a WebView on the OAuth authorize page (implicit flow). The
 * access token that comes back on the callback URL is stored in SessionStore with the user's name
 * and broadcast to Splash.ResponseListener.
 */
public class InstaImpl {

	/**
	 * Told whether Instagram gave an access token.
	 */
	public interface AuthAuthenticationListener {
		void onSuccess();

		void onFail(String error);
	}

	/**
	 * Gson model of v1/users/self.
	 */
	static class UserResp {
		static class User {
			String username;
		}

		User data;
	}

	private Context context;
	private Dialog dialog;
	private String callbackUrl;
	private AuthAuthenticationListener listener;
	private SessionStore sessionStore;

	public InstaImpl(Context context) {
		this.context = context;
		sessionStore = new SessionStore(context);
		callbackUrl = context.getString(R.string.instagram_callback_url);
		String authUrl = Uttil.API + "oauth/authorize/?client_id="
				+ context.getString(R.string.instagram_client_id)
				+ "&redirect_uri=" + Uri.encode(callbackUrl)
				+ "&response_type=token";

		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new AuthWebViewClient());
		webView.loadUrl(authUrl);

		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(webView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.show();
	}

	public void setAuthAuthenticationListener(AuthAuthenticationListener listener) {
		this.listener = listener;
	}

	public void dismissDialog() {
		if (dialog.isShowing())
			dialog.dismiss();
	}

	class AuthWebViewClient extends WebViewClient {

		/**
		 * The callback URL carries "#access_token=..." on success and "error=..." when the user
		 * refused; any other URL is loaded as usual.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.startsWith(callbackUrl))
				return false;
			if (url.contains("access_token=")) {
				new GetUser().execute(url.substring(url.indexOf("access_token=") + 13));
			} else {
				String error = Uri.parse(url.replace('#', '?')).getQueryParameter("error");
				if (listener != null)
					listener.onFail(error);
				dismissDialog();
			}
			return true;
		}
	}

	/**
	 * Fetches the user's name with the token, stores the session and tells Splash.
	 */
	class GetUser extends AsyncTask<String, Void, String> {
		String accessToken;

		@Override
		protected String doInBackground(String... token) {
			accessToken = token[0];
			try {
				InputStreamReader reader = new InputStreamReader(new DefaultHttpClient(
						Uttil.httpParams).execute(new HttpGet(Uttil.API
						+ "v1/users/self?access_token=" + accessToken)).getEntity().getContent());
				UserResp userResp = new Gson().fromJson(reader, UserResp.class);
				return userResp.data.username;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(String userName) {
			if (userName == null) {
				if (listener != null)
					listener.onFail("Unable to get the user");
				dismissDialog();
				return;
			}
			sessionStore.storeInstagram(accessToken, userName);
			Intent intent = new Intent(Splash.ResponseListener.ACTION_RESPONSE);
			intent.putExtra(Splash.ResponseListener.EXTRA_NAME, userName);
			intent.putExtra(Splash.ResponseListener.EXTRA_ACCESS_TOKEN, accessToken);
			context.sendBroadcast(intent);
			if (listener != null)
				listener.onSuccess();
		}
	}
}
