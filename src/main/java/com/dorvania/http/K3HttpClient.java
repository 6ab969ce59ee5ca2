/*
 * Calls the K3 camera service with signed POST requests through one shared instance. The endpoint,
 * access key id and user token/secret come from a User. init or getInstance creates that instance,
 * and setUser copies the user's public token and secret into the fields that listUserFiles and
 * requestDownload read. Each request sets an expiry five minutes ahead and signs it with
 * getsignature. It puts key id, token, expiry and signature in the query string and posts the JSON
 * body through httpPost. getPictrueUrl chains a listing and a download request to get one picture
 * URL, and a separate RC4 routine turns a string into hex.
 */
package com.dorvania.http;

import com.dorvania.bean.User;
import com.dorvania.manager.UserManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class K3HttpClient {
	/**
	 * Defaults are overwritten by setUser on every instance created through init or getInstance.
	 */
	private String k3Url = "http://203.0.113.10:8080/camera_service/";
	private String k3AccessKeyId = "YOUR_K3_ACCESS_KEY_ID";
	private String k3UserAccessToken = "";
	private String k3UserSerect = "";
	private static K3HttpClient k3HttpClient = null;

	/**
	 * Set only by init; getInstance can create the instance without ever setting it.
	 */
	private static boolean inited = false;
	private User user;
	
	private K3HttpClient() {
	}
	
	/**
	 * Reuses the existing instance if there is one, but always replaces its user and the
	 * credentials copied from it.
	 */
	public static K3HttpClient init(User user){
		if(k3HttpClient == null){
			k3HttpClient = new K3HttpClient();	
		}
		k3HttpClient.setUser(user);
		inited = true;
		return k3HttpClient;
	}
	
	public static boolean isInited(){
		return inited;
	}

	/**
	 * On first use takes the user from UserManager, so that user must already be available; later
	 * calls return the instance unchanged.
	 */
	public static K3HttpClient getInstance() {
		if (k3HttpClient == null) {
			k3HttpClient = new K3HttpClient();
			k3HttpClient.setUser(UserManager.getInstance().getUser());
		}

		return k3HttpClient;
	}

	public void setK3Url(String k3Url) {
		this.k3Url = k3Url;
	}

	public void setK3AccessKeyId(String k3AccessKeyId) {
		this.k3AccessKeyId = k3AccessKeyId;
	}

	public void setK3UserAccessToken(String k3UserAccessToken) {
		this.k3UserAccessToken = k3UserAccessToken;
	}

	public void setK3UserSerect(String k3UserSerect) {
		this.k3UserSerect = k3UserSerect;
	}

	/**
	 * Milliseconds added to the current time to form expires: 300000 ms is five minutes.
	 */
	public final static int EXPIRE_AGE = 300000;
	private static final String HMAC_SHA1 = "HmacSHA1";
	    /**
	     * @param secret
	     * @param expires
	     * @param post_data
	     * @return  签名
	     * @throws NoSuchAlgorithmException
	     * @throws UnsupportedEncodingException
	     * @throws InvalidKeyException
	     */
	public static String getsignature(String secret,String expires,String post_data) throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException{

		// The signed message is expires alone, or expires + "\n" + the encoded MD5 of the UTF-8
		// body when the body is non-empty. For example, expires "1000300000" and body "{}" give
		// "1000300000\n" followed by that digest.
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		BASE64Encoder base64en = new BASE64Encoder();
		String msg = expires;
		if(post_data  != null  && !"".equals(post_data)) {
			String content_md5 = base64en.encode(md5.digest(post_data.getBytes("utf-8")));
			msg += "\n" + content_md5;
		}
		SecretKeySpec signingKey = new SecretKeySpec(
                secret.getBytes(), "HmacSHA1");
		Mac mac = Mac.getInstance(HMAC_SHA1);
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(msg.getBytes());
        String signature = base64en.encode(rawHmac);
        // '+' and '/' become '-' and '_' because callers paste the signature into the URL without
        // escaping it.
        signature = signature.replace('+', '-');
        signature = signature.replace('/', '_');
		System.out.println("signature:" + signature);
	    return signature;
	}
	    
	/**
	 * @param http_url
	 * @param post_data
	 * @return  http post请求返回
	 */
	public static String httpPost(String http_url,String post_data){
	    
		try {
			URL url = new URL(http_url);
			HttpURLConnection connection = (HttpURLConnection)
			url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Content-Type",
			"application/x-www-form-urlencoded"); //配置本次连接的Content-type，配置为application
			connection.connect();
			// the query string carries the user token, so only host and path are logged
			System.out.println("url:" + connection.getURL().getHost() + connection.getURL().getPath());
			DataOutputStream out = new DataOutputStream(connection
			.getOutputStream()); // 得到输出流
			// Only MalformedURLException and IOException are caught, so a null post_data throws
			// here instead of returning null.
			out.write(post_data.getBytes("utf-8")); // 写入请求的字符串
			out.flush();
			out.close();
			// 读取响应
			BufferedReader reader = new BufferedReader(new InputStreamReader(
			connection.getInputStream()));
			StringBuffer sb = new StringBuffer("");
			String lines;
			// readLine strips line breaks and nothing adds them back, so a multi-line response
			// comes back joined into one line.
			while ((lines = reader.readLine()) != null) {
				String decode = new String(lines.getBytes(), "utf-8");
				sb.append(decode);
			}
			reader.close();
			connection.disconnect();
			return sb.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after a caught exception; callers treat null as a failed request.
		return null;
	}
	    
	/**
	 * 加密
	 * @param data
	 * @param key
	 * @return 按byte类型加密数据，返回byte[]型
	 */
	public static byte[] encry_RC4_byte(String data, String key) {
		if (data == null || key == null) {
			return null;
		}
		byte[] b_data = data.getBytes();
		return RC4Base(b_data, key);
	}
	      
	/**
	 * Builds the 256-byte RC4 state: starts from the identity 0..255 and swaps each entry with a
	 * position driven by the key bytes, cycling index1 through the key.
	 */
	private static byte[] initKey(String aKey) {
		byte[] b_key = aKey.getBytes();
		byte state[] = new byte[256];
		for (int i = 0; i < 256; ++i) {
			state[i] = (byte) i;
		}
		int index1 = 0;
		int index2 = 0;
		if (b_key == null || b_key.length == 0) {
			return null;
		}

		for (int i = 0; i < 256; ++i) {
			index2 = ((b_key[index1] & 0xff) + (state[i] & 0xff) + index2) & 0xff;
			byte tmp = state[i];
			state[i] = state[index2];
			state[index2] = tmp;
			index1 = (index1 + 1) % b_key.length;
		}
		return state;
	}
	
	/**
	 * Each step advances x and y, swaps two state bytes and XORs the input byte with the state
	 * byte they select. The output has the input's length, and running it again with the same key
	 * restores the input.
	 */
	private static byte[]  RC4Base(byte[] input, String mKkey) {
		int x = 0;
		int y = 0;
		byte key[] = initKey(mKkey);
		int xorIndex;
		byte[] result = new byte[input.length];
		for (int i = 0; i < input.length; ++i) {
			x = (x + 1) & 0xff;
			y = ((key[x] & 0xff) + y) & 0xff;
			byte tmp = key[x];
			key[x] = key[y];
			key[y] = tmp;
			xorIndex = ((key[x] & 0xff) + (key[y] & 0xff)) & 0xff;
			result[i] = (byte) (input[i] ^ key[xorIndex]);
		}
		return result;
	}
	    
	/**
	 * 加密
	 * @param data
	 * @param key
	 * @return 按String类型加密数据，返回String型
	 */
	public static String encry_RC4_string(String data, String key) {
		if (data == null || key == null) {
			return null;
		}
		return toHexString(asString(encry_RC4_byte(data, key)));
	}
	

	/**
	 * Each byte widens to a signed char, so byte -1 becomes char 0xFFFF; toHexString masks it
	 * back.
	 */
	private static String asString(byte[] buf) {
		StringBuffer strbuf = new StringBuffer(buf.length);
		for (int i = 0; i < buf.length; i++) {
			strbuf.append((char) buf[i]);
		}
		return strbuf.toString();
	}

	private static  String toHexString(String s) {
		String str = "";
		for (int i = 0; i < s.length(); i++) {
			int ch = s.charAt(i);
			// Masking keeps one byte per char and single digits get a leading zero: byte -1 gives
			// "ff" and byte 5 gives "05", so the output is always two hex characters per input
			// byte.
			String hex = Integer.toHexString(ch & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			str = str + hex;
		}
		return str;
	}
	    
	public String listUserFiles(String list_user_files)
	{
		String post_data = list_user_files;

	   	String expires = String.valueOf((new Date()).getTime() + EXPIRE_AGE);
	    	    
		// If signing throws, the request is still sent with an empty signature.
		String signature = "";
		try {
			signature = getsignature(k3UserSerect,expires, post_data);
		}catch (Exception e) {
			e.printStackTrace();
		}
		String url = k3Url + "list_user_files?access_key_id="+k3AccessKeyId+"&user_token="+k3UserAccessToken+"&expires="+expires+"&signature="+signature;
		return httpPost(url, post_data);
	}
	
	public String requestDownload(String download_params)
	{
		String post_data = download_params;

	   	String expires = String.valueOf((new Date()).getTime() + EXPIRE_AGE);
	    	    
		String signature = "";
		try {
			signature = getsignature(k3UserSerect,expires, post_data);
		}catch (Exception e) {
			e.printStackTrace();
		}
		String url = k3Url + "request_download?access_key_id="+k3AccessKeyId+"&user_token="+k3UserAccessToken+"&expires="+expires+"&signature="+signature;
		return httpPost(url, post_data);
	}
	
	/**
	 * Switches the shared token and secret to the public or private pair and reloads URL and key
	 * id from user before signing. The switched values stay in the fields for later calls.
	 */
	private String requestDownload(String download_params,boolean isPublic)
	{
		if(isPublic){
			k3UserAccessToken = user.getK3PublicToken();
			k3UserSerect = user.getK3PublicSecret();
		}else{
			k3UserAccessToken = user.getK3PrivateToken();
			k3UserSerect = user.getK3PrivateSecret();
		}
		
		k3Url = user.getK3Url();
		k3AccessKeyId = user.getK3AccessKey();
		
		String post_data = download_params;

	   	String expires = String.valueOf((new Date()).getTime() + EXPIRE_AGE);
	    	    
		String signature = "";
		try {
			signature = getsignature(k3UserSerect,expires, post_data);
		}catch (Exception e) {
			e.printStackTrace();
		}
		String url = k3Url + "request_download?access_key_id="+k3AccessKeyId+"&user_token="+k3UserAccessToken+"&expires="+expires+"&signature="+signature;
		return httpPost(url, post_data);
	}
	
	
	/**
	 * user must not be null, since its getters are called directly; the public token and secret
	 * are always chosen here.
	 */
	private void setUser(User user){
		this.user = user;
		k3AccessKeyId = user.getK3AccessKey();
		k3Url = user.getK3Url();
		k3UserAccessToken = user.getK3PublicToken();
		k3UserSerect = user.getK3PublicSecret();
	}
	public static void test() {
	}
	public String getPictrueUrl(String uid) {
		// For uid "abc" the marker is "/abc/picture/9999", and the query asks for one entry in
		// descending order from it.
		String marker = "/"+uid+"/picture/9999";

		String query_user_files = "{\"marker\": \"" + marker + "\",\"order\":\"desc\", \"max_keys\": \"1\"}";
		String response = listUserFiles(query_user_files);
		if (response == null) {
			return null;
		}
		String imgUrl = null;
		try {
			JSONObject jo = new JSONObject(response);
			JSONArray lists = jo.optJSONArray("contents");
			if (lists == null || lists.length() == 0) {
				return null;
			} else {
				// Each entry in contents is itself an array whose first string is taken as the
				// file name.
				String fileName = lists.getJSONArray(0).getString(0);
				if (fileName != null && fileName.contains("picture")) {
					String expires = String.valueOf((new Date()).getTime() + EXPIRE_AGE);
					String download_params = "{\"name\":\"" + fileName + "\", \"url_expires\":\"" + expires + "\"}";
					// The download link expires at the same five-minute horizon as the request
					// signature.
					String downloadResponse = K3HttpClient.getInstance().requestDownload(download_params);
					if (downloadResponse == null) {
						return null;
					}
					JSONObject downloadJo = new JSONObject(downloadResponse);
					String downStat = downloadJo.optString("stat");
					// Any stat other than "OK" leaves imgUrl null, as does a JSONException.
					if ("OK".equals(downStat)) {
						imgUrl = downloadJo.optString("url");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return imgUrl;
	}
}
