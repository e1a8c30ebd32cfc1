/*
 * Shows the user_container layout with no behaviour of its own.
 */
package tv.renvalio.android.ocher;

import android.os.Bundle;

import tv.renvalio.android.app.BaseActivity;

public class EditUserInfoActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_container);
    }
}
