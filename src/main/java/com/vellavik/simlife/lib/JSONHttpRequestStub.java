package com.vellavik.simlife.lib;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request in flight: the answer, whichever of object or array it is, and what the caller
 * handed to request.
 */
public class JSONHttpRequestStub
{
	public JSONObject mJSONObject = null;
	public JSONArray mJSONArray = null;
	public Object mUserData = null;
}
