/*
 * Runs each form POST on its own new thread, then hands the outcome back through the activity's
 * runOnUiThread. mInFlight links each stub to its listener. The completion runnable and cancel
 * each remove the stub's entry, and only the one that finds it notifies, so a listener hears at
 * most once per stub. post fills the stub with the parsed answer and returns the status that the
 * runnable then judges.
 */
package com.vellavik.simlife.lib;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * POSTs form-encoded params off the UI thread and tells the listener, once and on the UI thread,
 * how the request ended: Done with the answer, Error with the HTTP status (-1 when the connection
 * failed), or Cancel.
 */
public class JSONHttpRequest
{
	private Activity mActivity;
	/**
	 * request adds the entry, and the completion runnable or cancel takes it out; a missing entry
	 * means the listener was already told.
	 */
	private Hashtable<JSONHttpRequestStub,JSONHttpRequestListener> mInFlight = new Hashtable<JSONHttpRequestStub,JSONHttpRequestListener>();
	
	public JSONHttpRequest(Activity activity)
	{
		mActivity = activity;
	}
	
	public JSONHttpRequestStub request(final String url,final List<NameValuePair> params,JSONHttpRequestListener listener,Object userData)
	{
		final JSONHttpRequestStub stub = new JSONHttpRequestStub();
		stub.mUserData = userData;
		mInFlight.put(stub, listener);
		new Thread()
		{
			public void run()
			{
				// Runs on the worker thread and writes the answer into stub before the UI runnable
				// is posted to read it.
				final int status = post(url, params, stub);
				mActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						JSONHttpRequestListener listener = mInFlight.remove(stub);
						// Null when cancel removed the stub first, so a cancelled request reports
						// nothing more when its answer arrives.
						if(listener == null)return;
						// A 200 whose body is neither a JSON object nor an array, such as plain
						// text, is reported as an error with status 200.
						if(status == HttpURLConnection.HTTP_OK && (stub.mJSONObject != null || stub.mJSONArray != null))
						{
							listener.OnJSONRequestDone(stub);
						}
						else
						{
							listener.OnJSONRequestError(stub, status);
						}
					}
				});
			}
		}.start();
		return stub;
	}
	
	public void cancel(JSONHttpRequestStub stub)
	{
		JSONHttpRequestListener listener = mInFlight.remove(stub);
		if(listener != null)
		{
			listener.OnJSONRequestCancel(stub);
		}
	}
	
	private int post(String url,List<NameValuePair> params,JSONHttpRequestStub stub)
	{
		// Stays -1 when the connection or write fails before a response code arrives; a later
		// exception keeps the code already read.
		int status = -1;
		try
		{
			StringBuilder form = new StringBuilder();
			for(NameValuePair pair : params)
			{
				if(form.length() > 0)form.append('&');
				form.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				// A null value sends the name alone, so model with no value goes out as model with
				// no equals sign.
				if(pair.getValue() != null)
				{
					form.append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			}
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			status = connection.getResponseCode();
			// Other codes return at once without reading the body, leaving both answer fields of
			// the stub null.
			if(status != HttpURLConnection.HTTP_OK)return status;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for(int n;(n = in.read(buffer)) != -1;)body.write(buffer, 0, n);
			in.close();
			// nextValue picks the type from the first token: a brace gives a JSONObject and a
			// bracket a JSONArray, and anything else sets neither field.
			Object answer = new JSONTokener(body.toString("UTF-8")).nextValue();
			if(answer instanceof JSONObject)stub.mJSONObject = (JSONObject)answer;
			if(answer instanceof JSONArray)stub.mJSONArray = (JSONArray)answer;
		}
		catch(Exception e)
		{
		}
		return status;
	}
}
