package com.selnevia.comman;

import android.content.Context;

/**
 * The stored Instagram session: access token and user name, kept in the app's preferences.
 */
public class SessionStore {
	private static final String INSTA_ACCESS_TOKEN = "insta_access_token";
	private static final String INSTA_USER_NAME = "insta_user_name";
	Context context;

	public SessionStore(Context context) {
		this.context = context;
	}

	public void storeInstagram(String accessToken, String userName) {
		Uttil.setValueToPreference(context, INSTA_ACCESS_TOKEN, accessToken);
		Uttil.setValueToPreference(context, INSTA_USER_NAME, userName);
	}

	/**
	 * Null when no session is stored.
	 */
	public String getInstaAccessToken() {
		return Uttil.getValueFromPreference(context, INSTA_ACCESS_TOKEN);
	}

	public void resetInstagream() {
		storeInstagram("", "");
	}
}
