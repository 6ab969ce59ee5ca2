/*
 * Shows whether a video site token is held and turns one button into bind or unbind to match.
 * Binding posts an OAuth 2 password grant. On a reply with an access_token, it stores the token,
 * user name and lifetime in the YoukuToken that UserManager holds. Unbinding clears that token.
 * showState re-reads the token after each change, so the form always reflects it.
 */
package com.dorvania;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.camera.R;
import com.dorvania.http.HttpClient;
import com.dorvania.manager.UserManager;
import com.dorvania.oauth.YoukuToken;
import com.dorvania.widget.MyProgressBar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Binds the video site account that recorded videos are uploaded to: the account and password
 * are exchanged for an access token (/video/oauth/token on the service address), kept in
 * UserManager's YoukuToken. Unbind clears it.
 */
public class SnsBindActivity extends BaseActionBarActivity implements View.OnClickListener {
	private TextView mTvBoundAccount;
	private EditText mEdtAccount;
	private EditText mEdtPassword;
	private Button mBtnBind;
	private MyProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_bind);
		setTitle(R.string.sns_bind_title);
		mTvBoundAccount = (TextView) findViewById(R.id.tvSnsBoundAccount);
		mEdtAccount = (EditText) findViewById(R.id.edtSnsAccount);
		mEdtPassword = (EditText) findViewById(R.id.edtSnsPassword);
		mBtnBind = (Button) findViewById(R.id.btnSnsBind);
		mBtnBind.setOnClickListener(this);
		mProgressBar = new MyProgressBar(this);
		showState();
	}

	private void showState() {
		YoukuToken token = UserManager.getInstance().getYoukuToken();
		// isValid decides every part of the form: the label text, the button text and whether the
		// two fields show.
		boolean bound = token.isValid();
		mTvBoundAccount.setText(bound ? getString(R.string.sns_bound_account, token.getUserName()) : getString(R.string.sns_not_bound));
		mBtnBind.setText(bound ? R.string.sns_unbind : R.string.sns_bind);
		mEdtAccount.setVisibility(bound ? View.GONE : View.VISIBLE);
		mEdtPassword.setVisibility(bound ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// With a valid token the button unbinds, whatever the fields hold.
		if (UserManager.getInstance().getYoukuToken().isValid()) {
			UserManager.getInstance().getYoukuToken().clear();
			getHelper().showMessage(R.string.op_success);
			showState();
			return;
		}
		String account = mEdtAccount.getText().toString().trim();
		String password = mEdtPassword.getText().toString();
		// Unlike registration, a password of only spaces passes this check and is sent as typed.
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			getHelper().showMessage(R.string.please_input_username_and_password);
		} else {
			doBind(account, password);
		}
	}

	private void doBind(final String account, String password) {
		RequestParams params = new RequestParams();
		params.put("grant_type", "password");
		params.put("username", account);
		params.put("password", password);
		new AsyncHttpClient().post(HttpClient.getBaseUrl() + "/video/oauth/token", params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				mProgressBar.show();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				mProgressBar.dismiss();
				String accessToken = response.optString("access_token");
				// A JSON reply without access_token, such as an error object, is reported like a
				// failure.
				if (TextUtils.isEmpty(accessToken)) {
					showError(response);
					return;
				}
				YoukuToken token = UserManager.getInstance().getYoukuToken();
				token.setAccessToken(accessToken);
				// Falls back to the typed account when the reply names no user; a missing
				// expires_in is stored as 0.
				token.setUserName(response.optString("user_name", account));
				token.setExpiresIn(response.optLong("expires_in", 0));
				// The password field is emptied once bound, and showState hides both fields.
				mEdtPassword.setText("");
				getHelper().showMessage(R.string.op_success);
				showState();
			}

			@Override
			public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, e, errorResponse);
				mProgressBar.dismiss();
				// When errorResponse is null, showError shows the generic failure text.
				showError(errorResponse);
			}
		});
	}

	/**
	 * Shows the reply's error_description (or error), else the generic failure text.
	 */
	private void showError(JSONObject response) {
		String message = null;
		if (response != null) {
			// Tries error_description first, then error; optString gives "" for missing keys,
			// which counts as empty below.
			message = response.optString("error_description", response.optString("error"));
		}
		getHelper().showMessage(TextUtils.isEmpty(message) ? getString(R.string.op_failed) : message);
	}
}
