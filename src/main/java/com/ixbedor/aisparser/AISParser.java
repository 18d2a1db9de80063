/*
 * Sends HTTP GET or POST requests and returns the response body as text, and adds helpers that
 * pass XML to XMLParser and read a plist asset into a map. Failures never throw to the caller: the
 * request method returns null and leaves readable text in the static message field, which every
 * instance shares. Requests are refused on the main thread. The Context from the constructor is
 * used only to open assets when reading a plist.
 */
package com.ixbedor.aisparser;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.ixbedor.aisparser.plistparser.Plist;
import com.ixbedor.aisparser.plistparser.XmlParseException;
import com.ixbedor.aisparser.xmlparser.XMLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AISParser {

	/**
	 * Set on a main-thread refusal or any network failure; a successful call does not clear it, so
	 * it can still hold text from an earlier failure.
	 */
	public static String message;

	public final static int HTTPPOST = 1;
	public final static int HTTPGET = 2;
	/**
	 * Overwritten from What on each call; any value other than HTTPGET, HTTPPOST included, takes
	 * the POST branch.
	 */
	private int TYPE;
	Context context;

	/*
	 * Constructor
	 */
	public AISParser(Context context) {
		this.context = context;
	}

	/*
	 * This method is call a HTTP request for Post and Get. It's take your url
	 * according to that. Before that give a type of get or post. add parameter
	 */
	public String callHTTPRequest(String URL, int What,
			ArrayList<BasicNameValuePair> parameters) {
		String response = null;
		TYPE = What;

		// Comparing the current thread's Looper with the main one detects the UI thread; in that
		// case no request is made and null is returned.
		if (Looper.myLooper() == Looper.getMainLooper()) {

			message = "This operation can't perform on main thread. Try on background thread.";
		} else {

			try {
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 2000;
				int timeoutSocket = 2000;
				// Both limits are 2000 ms: one for opening the connection and one for waiting on
				// data once connected.
				httpParameters.setParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
						timeoutConnection);
				httpParameters.setParameter(HttpConnectionParams.SO_TIMEOUT,
						timeoutSocket);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpResponse httpResponse;

				if (TYPE == HTTPGET) {
					HttpGet httpget = new HttpGet(URL);
					httpResponse = httpclient.execute(httpget);
				} else {
					HttpPost httppost = new HttpPost(URL);
					// With null parameters the POST is sent with no body.
					if (parameters != null) {
						Log.e("Test", "parameters");
						httppost.setEntity(new UrlEncodedFormEntity(parameters,
								HTTP.UTF_8));
					}
					httpResponse = httpclient.execute(httppost);
				}

				HttpEntity httpEntity = httpResponse.getEntity();
				response = EntityUtils.toString(httpEntity);
				return response;

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				message = "Unreachable url. Please check internet conncetion.";
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				message = "Unreachable url. Please check internet conncetion.";
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
				message = "Unreachable url. Please check internet conncetion.";
			} catch (IOException e) {
				e.printStackTrace();
				message = "Unreachable url. Please check internet conncetion.";
			}
		}
		// Reached only after a failure or a main-thread refusal, so the result is null.
		return response;

	}

	/**
	 * A fresh XMLParser is made for each call; no parser state carries over between calls.
	 */
	public Document getDomElement(String xml) {
		XMLParser parser = new XMLParser();
		return parser.getDomElement(xml);

	}

	public String getValue(Element item, String key) {
		XMLParser parser = new XMLParser();
		return parser.getValue(item, key);
	}

	public HashMap<?, ?> getDataFromPlist(String path) {
		StringBuffer fileData = new StringBuffer(1024);
		String line;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open(path)));
			// readLine drops line endings, so the lines are joined with no separator; a failed
			// open or read leaves whatever text was read so far, possibly none.
			while ((line = reader.readLine()) != null) {
				fileData.append(line);
			}
			reader.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();

		}

		Log.e("Xml is:", fileData.toString());
		Log.e("Test:", "1");
		HashMap<?, ?> mainDict = null;
		try {
			// The cast assumes the plist's root is a dictionary; a parse error is caught and
			// returns null, but a ClassCastException is not caught here.
			mainDict = (HashMap<?, ?>) Plist.objectFromXml(fileData.toString());
			Log.e("Test:", "2");

		} catch (XmlParseException e) {

			e.printStackTrace();

		}

		return mainDict;

	}
}
