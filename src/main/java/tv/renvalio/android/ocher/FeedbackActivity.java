/*
 * Collects a contact and a feedback text, appends app and device details to the text, and sends
 * both with a single FeedbackApi instance through NetworkMgr. While a send is pending, a loading
 * overlay spins and the inputs and the confirm button are disabled. A listener registered in
 * onCreate and removed in onDestroy picks out the response by identity. Success thanks the user,
 * tracks an event and closes the screen. Failure re-enables the form for another try.
 */
package tv.renvalio.android.ocher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.DeviceUtils;
import in.renvalio.peterson.network.NetworkMgr;

import tv.renvalio.android.api.FeedbackApi;
import tv.renvalio.android.app.BaseActivity;

public class FeedbackActivity extends BaseActivity {
    private static final String GA_PREFIX = "feedback";

    /**
     * Reused for every attempt, so each submit overwrites the previous contact and content before
     * sending again.
     */
    private final FeedbackApi feedbackApi = new FeedbackApi();

    private EditText contactTextView;
    private EditText contentTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        contactTextView = (EditText) findViewById(R.id.contactTextView);
        contentTextView = (EditText) findViewById(R.id.contentTextView);

        findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.Confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The content is rebuilt from the field on every click, so the device suffix is
                // appended only once per attempt, even after failed retries.
                String contactString = contactTextView.getText().toString().trim();
                StringBuilder contentStringBuilder = new StringBuilder(contentTextView.getText().toString().trim());

                if(TextUtils.isEmpty(contactString)) {
                    Toast.makeText(getApplicationContext(), "请填写联系方式", Toast.LENGTH_SHORT).show();
                    contactTextView.requestFocus();
                } else if(contentStringBuilder.length() == 0) {
                    Toast.makeText(getApplicationContext(), "请填写反馈内容", Toast.LENGTH_SHORT).show();
                    contentTextView.requestFocus();
                } else {
                    // Stays 0 if the package lookup fails; the feedback is still sent.
                    int versionCode = 0;
                    try {
                        final PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        versionCode = pinfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    feedbackApi.setContact(contactString);
                    // The text becomes the user's content, a blank line, then a line giving the
                    // AppName and AppVersion strings, with the versionCode, device brand, model
                    // and OS version in parentheses.
                    contentStringBuilder.append( "\n\n来自 " +
                            getString(R.string.AppName) + " V" + getString(R.string.AppVersion) +
                            "("  + versionCode + ", "  + DeviceUtils.getBrand() + ", " +  DeviceUtils.getModel() + ", " +  
                            DeviceUtils.getOSVersion() + ")");
                    feedbackApi.setContent(contentStringBuilder.toString());
                    showLoadingNotification();
                    NetworkMgr.getInstance().startSync(feedbackApi);
                }
            }
        });

        NetworkMgr.getInstance().addOnApiCallFinishedListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focuses the content field each time the screen resumes.
        contentTextView.requestFocus();
    }

    @Override
    protected void onDestroy() {
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listener);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Hides the soft keyboard from whichever view has focus before closing, so it does not
        // stay open over the previous screen.
        final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        final View focus = getCurrentFocus();
        if (focus != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        super.finish();
    }

    private void showLoadingNotification() {
        findViewById(R.id.PopupLoadingNotification).setVisibility(View.VISIBLE);
        // Clears any leftover fade-out from hideLoadingNotification, whose fill-after would
        // otherwise keep the overlay invisible on a second submit.
        findViewById(R.id.PopupLoadingNotification).setAnimation(null);
        findViewById(R.id.LoadingIndicator).startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
        // Disabling the form blocks a second submit while one is pending.
        enableEdit(false);
    }

    /**
     * Fades the overlay out, and only when the fade ends stops the spinner and sets the overlay to
     * GONE. The form is re-enabled at once, without waiting for the animation.
     */
    private void hideLoadingNotification() {
        Animation animOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        animOut.setFillBefore (true);
        animOut.setFillAfter (true);
        findViewById(R.id.PopupLoadingNotification).startAnimation(animOut);
        animOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.LoadingIndicator).setAnimation(null);
                findViewById(R.id.PopupLoadingNotification).setVisibility(View.GONE);
            }
        });
        enableEdit(true);
    }

    private void enableEdit(boolean enabled) {
        contactTextView.setEnabled(enabled);
        contentTextView.setEnabled(enabled);
        findViewById(R.id.Confirm).setEnabled(enabled);

    }

    /**
     * Ignores responses to other requests. The overlay is hidden after both outcomes, including
     * success, where finish() has already been called.
     */
    private final NetworkMgr.OnApiCallFinishedListener listener = new NetworkMgr.OnApiCallFinishedListener() {

        @Override
        public void onApiCallFinished(ApiCallResponse<?> response) {
            if(response.getApi() == feedbackApi ) {
                if(response.isSucceeded()) {
                    Toast.makeText(getApplicationContext(), "非常感谢您的反馈！", Toast.LENGTH_SHORT).show();
                    trackEvent(GA_PREFIX, "feedback_board");
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "非常抱歉，反馈失败，请点击确定按钮重试", Toast.LENGTH_LONG).show();
                }
                hideLoadingNotification();
            }
        }
    };

}
