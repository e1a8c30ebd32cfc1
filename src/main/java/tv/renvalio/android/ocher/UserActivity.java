/*
 * Shows the user_container layout and adds no behavior of its own to BaseActivity.
 */
package tv.renvalio.android.ocher;

import android.os.Bundle;

import tv.renvalio.android.app.BaseActivity;

public class UserActivity extends BaseActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.user_container);
	}

}
