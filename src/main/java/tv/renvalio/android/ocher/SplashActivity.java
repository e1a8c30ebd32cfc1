/*
 * Splash screen that checks for updates, refreshes the online config and, when configured, adds a
 * launcher shortcut on first start. After two seconds it opens HomeActivity, forwarding any
 * seriesId extra.
 */
package tv.renvalio.android.ocher;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.misc.ShortcutUtils;

public class SplashActivity extends BaseActivity {

	private static final int MSG_HIDE_SPLASH = 0;
	
	/**
	 * The static handler gets the activity through msg.obj and skips it if it is finishing, so the
	 * delayed launch holds no implicit activity reference.
	 */
	private static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj instanceof SplashActivity){
				final SplashActivity activity = (SplashActivity)(msg.obj);
				if(!activity.isFinishing()){
					switch(msg.what){
					case MSG_HIDE_SPLASH:
						Intent intent = new Intent(activity.getApplicationContext(), HomeActivity.class);
						intent.putExtra("seriesId", activity.getIntent().getStringExtra("seriesId"));
						activity.startActivity(intent);
						activity.finish();
						break;
					}
				}
			}
		}
	};

	protected boolean hasMeizuSmartBar(){
		return false;
	}
	
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        UmengUpdateAgent.update(this);
        MobclickAgent.updateOnlineConfig(this);
		
		if(Config.ADD_SHORTCUT_VERIFICATION_AT_FIRST_START && !ShortcutUtils.hasRequiredShortcut(this)){
			ShortcutUtils.addShortCut(this, SplashActivity.class.getName(), R.drawable.ic_launcher);
		}
        
        handler.sendMessageDelayed(handler.obtainMessage(MSG_HIDE_SPLASH, this), 2000);

        OcherUtils.registerRouter();
    }

    @Override
    protected void onDestroy(){
        // Removes only the messages that carry this instance, so a destroyed splash does not open
        // the home screen.
        handler.removeMessages(MSG_HIDE_SPLASH, this);
        super.onDestroy();
    }
    
}
