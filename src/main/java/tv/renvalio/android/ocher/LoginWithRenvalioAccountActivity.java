/*
 * Lets a user sign in with a name and password. The login button builds a LoginApi from the
 * trimmed text of both fields, starts it through NetworkMgr and shows a cancelable progress
 * dialog. The activity listens to NetworkMgr from onCreate until onDestroy. When a response for
 * the current loginApi arrives with a User, it logs that user into AccountManager, sets RESULT_OK
 * and finishes.
 */
package tv.renvalio.android.ocher;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import tv.renvalio.android.api.LoginApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.User;

public class LoginWithRenvalioAccountActivity extends BaseActivity implements
		NetworkMgr.OnApiCallFinishedListener {

	private EditText nameEdit;
	private EditText pwdEdit;
	private ProgressDialog progress;
	private LoginApi loginApi;

	@Override
	public void finish() {
		// Hides the soft keyboard before closing so it does not stay on screen once the activity
		// is gone.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		super.finish();
	}

	/**
	 * Does nothing when no dialog has been shown yet or the user has already cancelled it.
	 */
	private void hideProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
		// Compares by identity with the latest loginApi, so responses for other API objects are
		// skipped, including an earlier LoginApi replaced by a later tap.
		if (response.getApi() == loginApi) {
			hideProgress();
			if (response.isSucceeded()) {
				User user = (User) response.getData();
				// A call that succeeds but carries no User still counts as a failed login.
				if (user == null) {
					showToast("登录失败");
				} else {
					AccountManager.getInstance().login(user);
					showToast("登录成功");
					setResult(RESULT_OK);
					finish();
				}
			} else {
				showToast("登录失败");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_with_renvalio_account_layout);
		nameEdit = (EditText) findViewById(R.id.name_edittext);
		pwdEdit = (EditText) findViewById(R.id.pwd_edittext);
		if (OcherUtils.hasMeizuSmartBar()) {
			findViewById(R.id.BtnBack).setVisibility(View.GONE);
		} else {
			findViewById(R.id.BtnBack).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
						}
					});
		}

		findViewById(R.id.LoginBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loginApi = new LoginApi(nameEdit.getText().toString().trim(),
						pwdEdit.getText().toString().trim());
				// Any dialog left from an earlier tap is dismissed before a new one is stored in
				// progress. Because the dialog is cancelable, cancelling it only hides it, and the
				// result is still handled when it arrives.
				NetworkMgr.getInstance().startSync(loginApi);
				hideProgress();
				progress = ProgressDialog.show(
						LoginWithRenvalioAccountActivity.this, "请稍候", "正在登录中...",
						false, true);
			}
		});

		// Must be matched by the removal in onDestroy, or this activity keeps receiving callbacks
		// after it is destroyed.
		NetworkMgr.getInstance().addOnApiCallFinishedListener(this);

	}

	@Override
	protected void onDestroy() {
		hideProgress();
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
		super.onDestroy();
	}

	private void showToast(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
}
