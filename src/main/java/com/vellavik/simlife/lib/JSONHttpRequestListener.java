/*
 * Hears how one JSONHttpRequest ended, on the UI thread, through one of these three calls.
 */
package com.vellavik.simlife.lib;

public interface JSONHttpRequestListener
{
	public void OnJSONRequestDone(JSONHttpRequestStub stub);
	public void OnJSONRequestError(JSONHttpRequestStub stub,int status);
	public void OnJSONRequestCancel(JSONHttpRequestStub stub);
}
