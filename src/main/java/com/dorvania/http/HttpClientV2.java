/*
 * Sends the app's open API GET requests: a file listing and a newest-file query, both signed, and
 * a public device listing that is not signed. A signed call builds an ordered map of the current
 * time, the token and the query values. It passes that map and the key token + "&" + tokenSecret
 * to the inherited getHmac and adds the result as hmac. It then queues the request on the
 * inherited client, and showUrl logs the final URL in debug builds.
 */
package com.dorvania.http;

import android.util.Log;

import com.dorvania.AntsApplication;
import com.dorvania.util.DateUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Date;
import java.util.LinkedHashMap;

public class HttpClientV2 extends HttpClient
{  
	public HttpClientV2(String token, String tokenSecret)
	{
		super(token, tokenSecret);
	}
	/**
	 * The superclass no-arg constructor runs implicitly, so token and tokenSecret are not given
	 * here.
	 */
	public HttpClientV2()
	{
		
	}
	public void listK3Files(String account, String uid, String type, String startTime, String endTime, String order,JsonHttpResponseHandler responseHandler)
	{
		// LinkedHashMap keeps insertion order, so getHmac and RequestParams see time, token,
		// account and the rest in exactly this sequence.
		LinkedHashMap<String, String> signedParams = new LinkedHashMap<String, String>();  
		signedParams.put("time", DateUtil.formatToNormalStyleV2(new Date().getTime()));
		signedParams.put("token", token);
		signedParams.put("account", account);
		signedParams.put("uid", uid);
		signedParams.put("type", type);
		signedParams.put("start_time", startTime);
		signedParams.put("end_time", endTime);
		signedParams.put("order", order);
		RequestParams params = new RequestParams(signedParams);
		// hmac goes only into params, not into signedParams, so the value is never part of its own
		// input.
		params.put("hmac", getHmac(signedParams, token + "&" + tokenSecret));
		client.get(getAbsoluteUrl("/openapi/list_file"), params, responseHandler);
		// Logging runs after the asynchronous get is queued and rebuilds the URL from the same
		// params and path.
		showUrl(params, "/openapi/list_file");
	}
	
	public void getK3NewestFile(String account,String uid,String type,JsonHttpResponseHandler responseHandler){
		LinkedHashMap<String, String> signedParams = new LinkedHashMap<String, String>();  
		signedParams.put("time", DateUtil.formatToNormalStyleV2(new Date().getTime()));
		signedParams.put("token", token);
		signedParams.put("account", account);
		signedParams.put("uid", uid);
		signedParams.put("type", type);
		RequestParams params = new RequestParams(signedParams);
		params.put("hmac", getHmac(signedParams, token + "&" + tokenSecret));
		client.get(getAbsoluteUrl("/openapi/latest_file"), params, responseHandler);
		showUrl(params, "/openapi/latest_file");
	}
	
	/**
	 * No time, token or hmac is added, so this endpoint is called with an empty query.
	 */
	public void listPublicDevice(JsonHttpResponseHandler responseHandler){
		RequestParams params = new RequestParams();
		client.get(getAbsoluteUrl("/openapi/list_public_ipc"), params, responseHandler);
		showUrl(params, "/openapi/list_public_ipc");
	}
	
	protected void showUrl(RequestParams params, String baseUrl){
		if (AntsApplication.DEBUG)
		{
			// Builds the absolute URL with the encoded query string appended, the same form the
			// request is sent with.
			String  url = AsyncHttpClient.getUrlWithQueryString(true, getAbsoluteUrl(baseUrl), params);
			Log.d("url", url);		
		}		
	}
}
