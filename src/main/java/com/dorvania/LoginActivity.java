/*
 * Signs a user in with a user name and password. On success it stores the returned tokens and
 * settings on the shared User, initializes K3HttpClient with it, saves the user name and moves to
 * MainActivity. The name field is prefilled from the saved LAST_USER_NAME value and offers e-mail
 * suffix completion built from the part after its '@'. Registration runs as a sub-activity, and an
 * OK result refills the field from the same key. onClick validates input before doLogin sends the
 * request, and progress and errors are shown from the response handler's callbacks.
 */
package com.dorvania;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.dorvania.base.BaseActionBarActivity;
import com.dorvania.base.Constants;
import com.dorvania.bean.User;
import com.dorvania.camera.R;
import com.dorvania.http.HttpClient;
import com.dorvania.http.K3HttpClient;
import com.dorvania.manager.UserManager;
import com.dorvania.widget.MyProgressBar;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

public class LoginActivity extends BaseActionBarActivity implements
		View.OnClickListener {
	/**
	 * Request code that onActivityResult matches to recognise the registration result.
	 */
	private static final int REGISTER_REQUEST = 9901;
	private TextView mLoginPassword;
	private AutoCompleteTextView mLoginUserName;
	private MyProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setTitle(R.string.text_login);
		mProgressBar = new MyProgressBar(this);
		mLoginUserName = (AutoCompleteTextView) findViewById(R.id.login_username);
		mLoginPassword = (TextView) findViewById(R.id.login_password);
		UserManager.getInstance().getUser().getUserName();

		// A saved name with '@' gives a suffix of '@' plus the text after the first '@', up to any
		// second one. With no saved name, no '@', or a name ending in '@' (split drops the
		// trailing empty part) the suffix stays null.
		String lastUserName = getHelper().getConfig(
				"LAST_USER_NAME");
		String suffixUserName = null;
		if (lastUserName != null) {
			String[] parts = lastUserName.split("@");
			if (parts.length > 1) {
				suffixUserName = "@" + parts[1];
			}
		}
		getHelper().bindEmailSuffixesAutoComplete(mLoginUserName,
				suffixUserName);
		// Focus moves to the password only when a saved name was filled in.
		if (!TextUtils.isEmpty(lastUserName)) {
			mLoginUserName.setText(lastUserName);
			mLoginPassword.requestFocus();
		}
		findViewById(R.id.loginButton).setOnClickListener(this);
		findViewById(R.id.registerButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.registerButton: {
			Intent intent = new Intent(this, RegsiterActivity.class);
			startActivityForResult(intent, REGISTER_REQUEST);
		}
			break;
		case R.id.loginButton: {
			String userName = mLoginUserName.getText().toString().trim();
			// Only the user name is trimmed; spaces are part of a password, though one of spaces
			// alone counts as empty.
			String password = mLoginPassword.getText().toString();
			if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password.trim())) {
				getHelper().showMessage(R.string.please_input_username_and_password);

			} else {
				doLogin(userName, password);
			}
		}
			break;
		default:
			break;
		}

	}

	/**
	 * Sends the credentials through HttpClient.loginUser; the handler's callbacks drive the
	 * progress bar, the stored session and the move to the next screen.
	 */
	private void doLogin(final String userName, final String password) {
        HttpClient httpClient = new HttpClient();
        httpClient.loginUser(userName,password, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                mProgressBar.show();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response){
                super.onSuccess(statusCode, response);
                mProgressBar.dismiss();
                Log.d("response", "statusCode=" + statusCode);
                // A missing "code" reads as -1, so only an explicit 0 counts as success and every
                // other value takes the error branch.
                int code = response.optInt("code", -1);
                if (code == 0) {
                    JSONObject data = response.optJSONObject("data");
                    // optString and optInt return an empty string and 0 for absent keys, so
                    // missing fields are stored that way rather than failing.
                    String token = data.optString("user_token");
                    String tokenSecret = data.optString("user_secret");
                    int userType = data.optInt("Auth_type");
                    String k3Url = data.optString("Auth_url");
                    String k3AccessKey = data.optString("Access_key");
                    User user = UserManager.getInstance().getUser();
                    user.setUserName(userName);
                    user.setUserPassword(password);
                    user.setUserToken(token);
                    user.setUserTokenSecret(tokenSecret);
                    // The numeric type is stored as text, so 2 becomes "2".
                    user.setUserType("" + userType);
                    user.setK3Url(k3Url);
                    user.setK3AccessKey(k3AccessKey);

                    // The public and private token pairs are optional; when a block is absent, its
                    // setters are not called and the User keeps the values it already held.
                    JSONObject k3PublicJo = data.optJSONObject("public_data");
                    if (k3PublicJo != null) {
                        String k3PublicToken = k3PublicJo
                                .optString("public_token");
                        String k3PublicSecret = k3PublicJo
                                .optString("public_secret");
                        user.setK3PublicToken(k3PublicToken);
                        user.setK3PublicSecret(k3PublicSecret);
                    }

                    JSONObject k3PrivateJo = data.optJSONObject("private_data");
                    if (k3PrivateJo != null) {
                        String k3PrivateToken = k3PrivateJo
                                .optString("private_token");
                        String k3PrivateSecret = k3PrivateJo
                                .optString("private_secret");
                        user.setK3PrivateToken(k3PrivateToken);
                        user.setK3PrivateSecret(k3PrivateSecret);
                    }

                    // init runs after every field is set, so it receives the complete user.
                    UserManager.getInstance().setUser(user);
                    K3HttpClient.init(user);
                    // Saving the name here is what prefills the field on the next visit.
                    getHelper().saveConfig(
                            "LAST_USER_NAME", userName);
                    // finish() only schedules the close, so the bus message and the MainActivity
                    // start below still run.
                    finish();
                    AntsApplication.bus
                            .post(Constants.MESSAGE_USER_LOGIN);
                    Intent intent = new Intent(LoginActivity.this,
                            MainActivity.class);
                    startActivity(intent);
                } else {
                    // The failure text is matched by substring: the two known phrases map to
                    // localized messages, and anything else is shown as returned.
                    String result = response.optString("result");
                    Log.d("login_result", result);
                    if (result.indexOf("Password is invalid") != -1) {
                        getHelper()
                                .showMessage(R.string.password_is_invaild);
                    } else if (result.indexOf("webaccount is invalid") != -1) {
                        getHelper().showMessage(
                                R.string.webaccount_is_invaild);
                    } else {
                        getHelper().showMessage(result);
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                super.onFailure(e, errorResponse);
                // Request failures end here, closing the progress bar and showing a generic login
                // failure message.
                mProgressBar.dismiss();
                getHelper().showMessage(R.string.fail_to_login);
                e.printStackTrace();
            }

        });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful registration the name field is refilled from the saved value; the
		// password field is left as it was.
		if (requestCode == REGISTER_REQUEST && resultCode == RESULT_OK) {
			String lastUserName = getHelper().getConfig(
					"LAST_USER_NAME");
			mLoginUserName.setText(lastUserName);
		}
	}
}
