package tv.renvalio.android.ocher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.evernote.Evernote;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.renvalio.android.api.BindThirdPartyApi;
import tv.renvalio.android.api.LogoutApi;
import tv.renvalio.android.api.UnbindThirdPartyApi;
import tv.renvalio.android.api.UserUpdateApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.DataCleanMgr;
import tv.renvalio.android.data.ThirdPartyAccount;
import tv.renvalio.android.data.User;
import tv.renvalio.android.misc.DensityUtil;
import tv.renvalio.android.misc.UmengUtils;
import tv.renvalio.android.ocher.download.VideoDownloadUtils;
import tv.renvalio.android.ocher.view.CallbackBundle;
import tv.renvalio.android.ocher.view.OpenFileDialog;
import tv.renvalio.hhdownloadmanager.service.HHDownloadService;

public class SettingsActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {
	/**
	 * Replaced on each successful authorization, so only the latest bind call is matched in
	 * onApiCallFinished.
	 */
	private BindThirdPartyApi bindApi;
	private LogoutApi logoutApi;
	/**
	 * Created once in onCreate and reused for every unbind, with its type set just before each
	 * call.
	 */
	private UnbindThirdPartyApi unbindApi;
	private UserUpdateApi userUpdateApi;
	
	private TextView userName;
	private ImageView userPhoto;
	private View buttonLogout;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Mirror of the "3G" preference: true lets downloads use mobile networks, false keeps them on
	 * Wi-Fi only.
	 */
	private boolean GAllowed;
	private ProgressDialog dialog;
	private TextView currrentDownloadPath;
	//page setup 只以setup来使用
	private static final String GA_PREFIX = "setup";
	
	/**
	 * Request code shared by the LoginActivity and EditUserActivity launches, so both results are
	 * handled by one branch in onActivityResult.
	 */
	private static final int REQUEST_LOGIN = 188;
	private static final int CACHE_FINISH = 234;
	/**
	 * The only dialog id that onCreateDialog builds.
	 */
	int openfileDialogId = 1;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case SettingsActivity.CACHE_FINISH:
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				break;
			}	
		}
	};
	
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	private void authSNS(final TextView textView, final int type, Platform platform, final String desc){
		// 如果已经有账号
		if(AccountManager.getInstance().isLogin()){
			ThirdPartyAccount thirdPartyAccount = AccountManager.getInstance().getThirdPartyAccount(type);
			// 已经有账号
			if(thirdPartyAccount != null){
				// Unbinding is refused when the account list is null or holds only this one
				// account, which leaves the user one social login.
				if(AccountManager.getInstance().getThirdPartyAccounts() == null || AccountManager.getInstance().getThirdPartyAccounts().size() == 1){
					Toast.makeText(getApplicationContext(), "不能解绑唯一的社交账号",Toast.LENGTH_LONG).show();
				} else {
					new AlertDialog.Builder(SettingsActivity.this)
					.setTitle("提示").setMessage("确定解除" + desc + "的账号关联吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									// The label switches to unbound right away, before the server
									// answers; the cached user is replaced later in
									// onApiCallFinished.
									unbindApi.setT(type);
									NetworkMgr.getInstance().startSync(unbindApi);
									textView.setText("点击绑定");
								}
							}).setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create().show();
				}
			} else {
				// No link yet: showUser below starts the platform's authorization, and onComplete
				// turns its result into a bind request.
				platform.setPlatformActionListener(new PlatformActionListener() {
					
					public void onError(Platform arg0, int arg1, Throwable arg2) {
					}
					
					public void onComplete(Platform platform, int action, HashMap<String, Object> map) {
						String nick = platform.getDb().getUserName();
						// Falls back to the app nick when the platform reports no user name.
						if (TextUtils.isEmpty(nick)) {
							nick = AccountManager.getInstance().getNick();
						}
						final String displayName = nick;
						// The callback is not assumed to run on the UI thread, so the toast and
						// the label update are posted with runOnUiThread.
						SettingsActivity.this.runOnUiThread(new Runnable() {
							
							public void run() {
								Toast.makeText(SettingsActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
								textView.setText(displayName);
							}
						});
						bindApi = null;
						// Type codes match checkAuthState, 2 for QQ and 1 for Weibo; any other
						// platform leaves bindApi null, and nothing is sent.
						if (platform.getName().equals(QQ.NAME)) {
							bindApi=new BindThirdPartyApi(2, platform.getDb().getUserId());
						} else if (platform.getName().equals(SinaWeibo.NAME)) {
							bindApi=new BindThirdPartyApi(1, platform.getDb().getUserId());
						}
						if(bindApi != null){
							bindApi.setNick(nick);
							JSONObject extraInfo = new JSONObject();
							try {
								// The platform's whole credential store goes along as extra info
								// under SnsAccount; a JSON error skips the request.
								extraInfo.putOpt("SnsAccount", platform.getDb());
								bindApi.setExtraInfo(extraInfo.toString());
								NetworkMgr.getInstance().startSync(bindApi);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					public void onCancel(Platform arg0, int arg1) {
					}
				});
				platform.showUser(null);
			}
		} else {
			// Signed out: the login screen receives the requested type as "keyword", and its
			// result comes back under REQUEST_LOGIN.
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("keyword", type);
			startActivityForResult(intent, REQUEST_LOGIN);
		}
	}
	
	/**
	 * Shows each platform's bound nick or "点击绑定". When signed in it swaps the login container for
	 * the user, social and logout rows, and does the reverse when signed out. It looks views up
	 * each time, so onCreate can call it before the view fields are set.
	 */
	private void checkAuthState(){
		// 如果已经有账号
		if(AccountManager.getInstance().isLogin()){
			if(AccountManager.getInstance().getThirdPartyAccount(2) == null) {
				((TextView)findViewById(R.id.QQSpaceState)).setText("点击绑定");
			} else {
				((TextView)findViewById(R.id.QQSpaceState)).setText(AccountManager.getInstance().getThirdPartyAccount(2).getNick());
			}
			if(AccountManager.getInstance().getThirdPartyAccount(1) == null){
				((TextView)findViewById(R.id.WeiboState)).setText("点击绑定");
			} else {
				((TextView)findViewById(R.id.WeiboState)).setText(AccountManager.getInstance().getThirdPartyAccount(1).getNick());
			}
			findViewById(R.id.LoginContainer).setVisibility(View.GONE);
			findViewById(R.id.UserBtn).setVisibility(View.VISIBLE);
			findViewById(R.id.UserDivider).setVisibility(View.VISIBLE);
			findViewById(R.id.WeiboLine).setVisibility(View.VISIBLE);
			findViewById(R.id.WeiboDivider).setVisibility(View.VISIBLE);
			findViewById(R.id.QQSpaceSNS).setVisibility(View.VISIBLE);
			findViewById(R.id.ButtonLogout).setVisibility(View.VISIBLE);
		} else {
			((TextView)findViewById(R.id.WeiboState)).setText("点击绑定");
			((TextView)findViewById(R.id.QQSpaceState)).setText("点击绑定");
			findViewById(R.id.LoginContainer).setVisibility(View.VISIBLE);
			findViewById(R.id.UserBtn).setVisibility(View.GONE);
			findViewById(R.id.UserDivider).setVisibility(View.GONE);
			findViewById(R.id.WeiboLine).setVisibility(View.GONE);
			findViewById(R.id.WeiboDivider).setVisibility(View.GONE);
			findViewById(R.id.QQSpaceSNS).setVisibility(View.GONE);
			findViewById(R.id.ButtonLogout).setVisibility(View.GONE);
		}
	}
	
	private void loadUserInfo(){
		if(AccountManager.getInstance().isLogin()){
			userName.setText(AccountManager.getInstance().getNick());
			String imageUrl = AccountManager.getInstance().getAvatarUrl();
			// The default avatar is set first, so a missing or empty URL, or a slow load, still
			// shows a placeholder.
			userPhoto.setImageResource(R.drawable.user_default_image);
			if(imageUrl != null && !"".equals(imageUrl)) {
				ImageLoader.getInstance().displayImage(imageUrl, userPhoto);
			}
		} else {
			userName.setText("点击登录");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_CODE_LOGIN is a finished login. EditUserActivity shares REQUEST_LOGIN and ends a
		// saved edit with EDIT_SUCCESS (0, also a cancel's code, which just shows the same user).
		if(requestCode == REQUEST_LOGIN && (resultCode==LoginActivity.RESULT_CODE_LOGIN || resultCode==EditUserActivity.EDIT_SUCCESS)){
			loadUserInfo();
			checkAuthState();
		}
	}
	
	/**
	 * Responses are matched by object identity with the stored API instances. A bind or unbind
	 * that returns data replaces the cached user through login.
	 */
	public void onApiCallFinished(ApiCallResponse<?> response) {
		if(response.getApi() == this.logoutApi){
			resetUserInfo();
		} else if (response.getApi() == bindApi){
			if(response.getData() != null){
				User user = (User) response.getData();
				AccountManager.getInstance().login(user);
			}
		} else if (response.getApi() == unbindApi){
			if(response.getData() != null){
				User user = (User) response.getData();
				AccountManager.getInstance().login(user);
			}
		} else if (response.getApi() == this.userUpdateApi) {
			// Any result other than a success with data is reported as a nick already taken; in
			// both cases the soft keyboard is hidden afterwards.
			if(response.isSucceeded() && response.getData() != null){
				User user = AccountManager.getInstance().getUser();
				if(user != null){
					user.setNick(userUpdateApi.getNick());
					AccountManager.getInstance().login(user);
				}
				userName.setText(userUpdateApi.getNick());
			} else {
				Toast.makeText(this, "昵称已被占用，修改失败。", Toast.LENGTH_LONG).show();
			}
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
		}
	}
	
	/**
	 * Does nothing when already signed out. Otherwise it clears the name and photo, logs out
	 * locally, and lets checkAuthState redraw the signed-out layout.
	 */
	private void resetUserInfo(){
		if(AccountManager.getInstance().isLogin()){
			userName.setText("点击登录");
			userPhoto.setImageResource(android.R.color.transparent);
			AccountManager.getInstance().logout();
			checkAuthState();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters so that NetworkMgr stops calling back into this destroyed activity.
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// ShareSDK is initialized before any click handler asks it for a platform.
		super.onCreate(savedInstanceState);ShareSDK.initSDK(this);
		setContentView(R.layout.settings);
		checkAuthState();
		userName = (TextView)findViewById(R.id.UserName);
		userPhoto = (ImageView)findViewById(R.id.UserPhoto);
		// When OcherUtils.hasMeizuSmartBar() is true, the back button is hidden; otherwise it
		// finishes the activity.
		if(OcherUtils.hasMeizuSmartBar()){
			findViewById(R.id.BtnBack).setVisibility(View.GONE);
		} else {
			findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		loadUserInfo();
		
		findViewById(R.id.Feedback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), FeedbackActivity.class);
				startActivity(intent);
				trackEvent(GA_PREFIX, "feedback");
			}
		});
		
		((TextView)findViewById(R.id.AboutUsText)).setText(Config.SETTINGS_ABOUT_US_TEXT);
		
		findViewById(R.id.AboutUs).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The about page URL comes from a Umeng online parameter, with a built-in default
				// when none is set.
				String aboutUsUrl = UmengUtils.getStringValue(SettingsActivity.this, Config.UMENG_KEY_ABOUT_US_URL,  "http://site.example/page/opportunity/");
				
				
				Intent intent = new Intent(SettingsActivity.this, PageActivity.class);
				intent.putExtra("title", Config.SETTINGS_ABOUT_US_TEXT);
				intent.putExtra("pageUrl", aboutUsUrl);
				startActivity(intent);
				trackEvent(GA_PREFIX, "about");
			}
		});
		
		findViewById(R.id.UserBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Signed-in users go to EditUserActivity and others to LoginActivity; both return
				// under REQUEST_LOGIN, so one onActivityResult branch refreshes the screen.
				if(AccountManager.getInstance() != null && AccountManager.getInstance().isLogin()){
					Intent intent = new Intent(getApplicationContext(), EditUserActivity.class);
					startActivityForResult(intent, REQUEST_LOGIN);
				} else {
					Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
					startActivityForResult(intent, REQUEST_LOGIN);
				}
			}
		});
		
		buttonLogout = findViewById(R.id.ButtonLogout);
		buttonLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A fresh LogoutApi for each click; its response triggers resetUserInfo in
				// onApiCallFinished.
				logoutApi = new LogoutApi();
				NetworkMgr.getInstance().startSync(logoutApi);
				NetworkMgr.getInstance().addOnApiCallFinishedListener(SettingsActivity.this);
			}
		});
		
		// The "Setting" preferences file holds the "3G" flag, which defaults to false (Wi-Fi
		// only).
		sharedPreferences = this.getSharedPreferences("Setting", MODE_PRIVATE);
		editor = sharedPreferences.edit();
		GAllowed = sharedPreferences.getBoolean("3G", false);
		findViewById(R.id.WifiIcon).setSelected(GAllowed);
		findViewById(R.id.WifiSetting).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Turning mobile data off needs no confirmation, but turning it on asks first.
				// Either way the flag is flipped, saved with apply, and HHDownloadService receives
				// type 12 with the matching is_wifi_only value.
				if(GAllowed){
					findViewById(R.id.WifiIcon).setSelected(!GAllowed);
					GAllowed = !GAllowed;
					editor.putBoolean("3G", GAllowed);
					editor.apply();
					Intent intent = new Intent(getApplicationContext(),HHDownloadService.class);
					intent.putExtra("type", 12);
					intent.putExtra("is_wifi_only", true);
					startService(intent);
				} else {
					new AlertDialog.Builder(SettingsActivity.this)
					.setTitle("警告").setMessage("使用2G/3G网络离线播放，会产生流量费用，确定使用")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									findViewById(R.id.WifiIcon).setSelected(!GAllowed);
									GAllowed = !GAllowed;
									editor.putBoolean("3G", GAllowed);
									editor.apply();
									Intent intent = new Intent(getApplicationContext(),HHDownloadService.class);
									intent.putExtra("type", 12);
									intent.putExtra("is_wifi_only", false);
									startService(intent);						
								}
							}).setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create().show();
				}
			}
		});
		
		findViewById(R.id.Copyright).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, PageActivity.class);
				intent.putExtra("title", "版权通知");
				intent.putExtra("pageUrl", "http://site.example/page/video_copyright_issue/");
				startActivity(intent);
				trackEvent(GA_PREFIX, "banquan");
			}
		});
		
		findViewById(R.id.ShareToFriend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The share text is a Umeng online config value, sent to Weibo through a
				// ShareParams object; only a successful share shows a toast.
				String shareContent = MobclickAgent.getConfigParams(
								SettingsActivity.this,
								Config.UMENG_KEY_WEIBO_SHARING_APP);
				Evernote.ShareParams sp = new Evernote.ShareParams();
				sp.setText(shareContent);
				Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
				weibo.setPlatformActionListener(new PlatformActionListener() {
					
					public void onError(Platform arg0, int arg1, Throwable arg2) {
					}
					public void onComplete(Platform arg0, int arg1, HashMap<String, Object> arg2) {
						SettingsActivity.this.runOnUiThread(new Runnable() {
							
							public void run() {
								Toast.makeText(SettingsActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
							}
						});
					}
					public void onCancel(Platform arg0, int arg1) {
					}
				});
				weibo.share(sp);
				trackEvent(GA_PREFIX, "share");
			}
		});
		
		findViewById(R.id.ClearCache).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				trackEvent(GA_PREFIX, "clean");
				// The progress dialog is shown on the UI thread while the clearing runs on a
				// worker thread; CACHE_FINISH, sent through handler, closes the dialog back on the
				// UI thread.
				dialog = ProgressDialog.show(SettingsActivity.this, "请稍候", "正在清除离线");
				new Thread(new Runnable(){

					public void run() {
						// Clears the image loader's memory and disk caches and the image/ cache
						// directory, then the app data that DataCleanMgr handles.
						ImageLoader.getInstance().getMemoryCache().clear();
						ImageLoader.getInstance().clearDiscCache();
						File cacheDir = StorageUtils.getOwnCacheDirectory(SettingsActivity.this, "image/");
						DataCleanMgr.deleteFilesByDirectory(cacheDir);

						DataCleanMgr.cleanApplicationData(SettingsActivity.this);
						
						handler.sendEmptyMessage(SettingsActivity.CACHE_FINISH);
					}
					
				}).start();
			}
		});
		
		// 新浪微博授权开始
		findViewById(R.id.WeiboLoginButton).setOnClickListener(new View.OnClickListener() {
			

			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				// Weibo is type 1 and QQ is type 2, the same codes used by checkAuthState and the
				// bind request.
				authSNS(((TextView)findViewById(R.id.WeiboState)), 1,  ShareSDK.getPlatform(SinaWeibo.NAME), "新浪微博");
				trackEvent(GA_PREFIX,"sina");
			}
		});
		
		findViewById(R.id.QQLoginButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				authSNS(((TextView)findViewById(R.id.QQSpaceState)), 2,  ShareSDK.getPlatform(QQ.NAME), "QQ");
				trackEvent(GA_PREFIX,"qq");
			}
		});
		
		// Builds "版本: AppVersion(versionCode channel)". For example, AppVersion 2.1, versionCode
		// 15 and channel store give "版本: 2.1(15 store)". A missing package yields 0, and missing
		// meta-data leaves out the channel.
		StringBuilder versionBuilder = new StringBuilder();
		versionBuilder.append("版本: ").append(getString(R.string.AppVersion) + "(");
		try {  
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);  
			versionBuilder.append(pinfo.versionCode);  
		} catch (PackageManager.NameNotFoundException e) {  
			versionBuilder.append(0);
		}
		try {
			ApplicationInfo appi = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appi.metaData;
			if (bundle != null) {
				versionBuilder.append(" " + bundle.get("UMENG_CHANNEL"));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		versionBuilder.append(")");
		((TextView)findViewById(R.id.VersionText)).setText(versionBuilder.toString());
		
		// unbindApi is created once here, before the listener is registered, and authSNS reuses
		// it.
		unbindApi = new UnbindThirdPartyApi();
		NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
		
		trackPageView(GA_PREFIX);
	}
	
	/**
	 * Any id other than openfileDialogId returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if(id == openfileDialogId){
			Map<String, Integer> images = new HashMap<String, Integer>();
			// 下面几句设置各文件类型的图标， 需要你先把图标添加到资源文件夹
			images.put("/", R.drawable.filedialog_root);	// 根目录图标
			images.put("当前选择目录..", R.drawable.filedialog_folder_up);	//返回上一层的图标
			images.put(".", R.drawable.filedialog_folder);	// 文件夹图标
			images.put("wav", R.drawable.filedialog_wavfile);	//wav文件图标
			images.put("", R.drawable.filedialog_root);	// 其他所有文件的图标
			// Passes the ".wav;" filter along with the icons; the chosen path is shown and saved
			// as the video download base path through VideoDownloadUtils.
			dialog = OpenFileDialog.createDialog(id, this, "请选择文件夹", new CallbackBundle() {
				public void callback(Bundle bundle) {
					String filepath = bundle.getString("path");
					currrentDownloadPath.setText(filepath);
					SettingsActivity.this.setTitle(filepath); // 把文件路径显示在标题上
					VideoDownloadUtils.setBasePath(filepath, SettingsActivity.this.getApplicationContext());
				}
				}, ".wav;",
				images);
		}
		
		
		return dialog;
	}
	
	/**
	 * Writes 320 by 480 dp, converted to pixels by DensityUtil, into the dialog window's
	 * attributes each time the dialog is shown.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		WindowManager m = getWindowManager();
		m.getDefaultDisplay();
		android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); //获取对话框当前的参数值
		p.width = DensityUtil.dip2px(this, 320);
		p.height = DensityUtil.dip2px(this, 480);
	}
}
