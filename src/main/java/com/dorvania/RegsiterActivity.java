/*
 * Checks the account form, sends the name and password to the web service's register call, and
 * reads the text reply. A reply containing "successful" counts as success: the name is saved,
 * RESULT_OK is set and the screen closes. Anything else is shown as the error, taken from a JSON
 * "result" field when there is one.
 */
package com.dorvania;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.camera.R;
import com.dorvania.http.HttpClient;
import com.dorvania.widget.MyProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account on the web service. On success the account name is saved as LAST_USER_NAME
 * (LoginActivity fills it in) and RESULT_OK is returned.
 */
public class RegsiterActivity extends BaseActionBarActivity implements View.OnClickListener {
	private EditText mEdtAccount;
	private EditText mEdtPassword;
	private EditText mEdtConfirm;
	private MyProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		setTitle(R.string.register_title);
		mEdtAccount = (EditText) findViewById(R.id.edtRegisterAccount);
		mEdtPassword = (EditText) findViewById(R.id.edtRegisterPassword);
		mEdtConfirm = (EditText) findViewById(R.id.edtRegisterConfirm);
		mProgressBar = new MyProgressBar(this);
		findViewById(R.id.btnRegister).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Treated like the login screen does (name trimmed, password as typed), so the same text
		// logs in afterwards.
		String userName = mEdtAccount.getText().toString().trim();
		String password = mEdtPassword.getText().toString();
		String confirm = mEdtConfirm.getText().toString();
		// A password of only spaces is rejected here, although a valid password is sent with its
		// spaces.
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password.trim())) {
			getHelper().showMessage(R.string.please_input_username_and_password);
		} else if (!password.equals(confirm)) {
			getHelper().showMessage(R.string.register_password_not_match);
		} else {
			doRegister(userName, password);
		}
	}

	private void doRegister(final String userName, String password) {
		new HttpClient().registerUser(userName, password, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				// Shown when the request starts and dismissed in both outcomes below.
				mProgressBar.show();
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				super.onSuccess(statusCode, content);
				mProgressBar.dismiss();
				// An HTTP success can still carry a refusal in its body, so the text is checked.
				String error = getRegisterError(content);
				if (error == null) {
					getHelper().saveConfig("LAST_USER_NAME", userName);
					getHelper().showMessage(R.string.register_success);
					setResult(RESULT_OK);
					finish();
				} else {
					getHelper().showMessage(error);
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable error, String content) {
				super.onFailure(statusCode, error, content);
				mProgressBar.dismiss();
				// A failed request may carry the service's reason in its body; without one the
				// generic failure text is shown.
				String text = getRegisterError(content);
				getHelper().showMessage(text != null ? text : getString(R.string.register_failed));
			}
		});
	}

	/**
	 * @return null when the reply says "successful" (as the service's other replies do), else the
	 *         text to show: the "result" of a JSON reply, or the reply as it came
	 */
	private String getRegisterError(String content) {
		if (TextUtils.isEmpty(content)) {
			// Reached, for example, by a failed request with no body, which still yields a message
			// to show.
			return getString(R.string.register_failed);
		}
		// Matches anywhere in the text, so a JSON reply such as {"result":"successful"} also
		// counts as success.
		if (content.indexOf("successful") != -1) {
			return null;
		}
		try {
			String result = new JSONObject(content).optString("result");
			if (!TextUtils.isEmpty(result)) {
				return result;
			}
		} catch (JSONException e) {
			// A plain-text reply is shown as it is.
		}
		return content;
	}
}
