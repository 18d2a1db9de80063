/*
 * Static helpers and shared state for the app. The Instagram endpoint constants are built from
 * API, and the list endpoints end in "access_token=" so a token can be appended. Constructing
 * Uttil once sets the shared HTTP timeouts, the SessionStore and the storage folders, and every
 * other static member depends on that. The preference helpers read and write one private
 * preferences file named after the package. makeToast needs currentActivity to be set first.
 */
package com.selnevia.comman;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import com.ixbedor.R;

import java.io.File;
import java.io.IOException;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Uttil {
	/**
	 * Instagram's API root, from the JVM system property instagram.api.
	 */
	public final static String API = System.getProperty("instagram.api", "https://api.instagram.com/");
	public final static String POPULAR_MEDIA = API + "v1/media/popular?access_token=",SHORTCODE = API + "v1/media/shortcode/";
    public final static String FEED = API + "v1/users/self/feed?access_token=";
    public final static String LIKED = API + "v1/users/self/media/liked?access_token=";
    public static HttpParams httpParams = new BasicHttpParams();
    public static SessionStore sessionStore;
    public static File root, vidThumb;
    public static Activity currentActivity;
    /**
     * Returns null both when the key is absent and when the stored value is "", so callers test
     * for null only.
     */
    public static String getValueFromPreference(Context context, String key) {
		SharedPreferences preferences = context
				.getSharedPreferences(context.getPackageName(),
						Context.MODE_PRIVATE);
		String str = preferences.getString(key, "");
		if (str.equals("") || str==null)
			str = null;
		return str;

	}

	/**
	 * A failure is printed and swallowed, so callers get no signal that the value was not saved.
	 */
	public static void setValueToPreference(Context context, String key, String value) {
		try {
			SharedPreferences preferences = context
					.getSharedPreferences(context.getPackageName(),
							Context.MODE_PRIVATE);
			preferences.edit().putString(key, value).commit();
		} catch (Exception e) {

			e.printStackTrace();

		}
	}

    public Uttil(Context context) {
        // Both the connect and read timeouts are 5000 ms (5 seconds).
        httpParams.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 5000);
        httpParams.setParameter(HttpConnectionParams.SO_TIMEOUT, 5000);
        sessionStore = new SessionStore(context);
        root = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/" + context.getString(R.string.app_name));
        root.mkdirs();
        vidThumb = new File(root, ".thumb");
        vidThumb.mkdirs();
        // A ".nomedia" file keeps Android's media scanner from listing the thumbnails in the
        // gallery; createNewFile returns false if the file already exists.
        File nomedia = new File(vidThumb, ".nomedia");
        try {
            nomedia.createNewFile();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    static Toast toast;

    public static void makeToast(String value) {
        if (toast == null)
            toast = new Toast(currentActivity);
        // Cancelling the previous toast means only the latest message stays on screen; the first
        // call creates a toast only so that cancel has something to act on.
        toast.cancel();
        toast = Toast.makeText(currentActivity, value, Toast.LENGTH_LONG);
        toast.show();
    }
}
