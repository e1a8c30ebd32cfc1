/*
 * Composes and posts a new topic with optional images. Each picked image becomes a thumbnail in
 * imageContainer and is uploaded through IO.putFile; on success the image URL is stored as that
 * thumbnail's tag. newTopic gathers those tags, the text, the related object, the board and the
 * character id into a NewTopicApi. The uploading flag limits the activity to one upload at a time.
 * From initData until onDestroy the activity listens to NetworkMgr, handling both the post and a
 * ConfigShowApi fetch of wording shown after a successful post. A created Topic is returned to the
 * caller under the "topic" extra.
 */
package tv.renvalio.android.ocher;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tv.renvalio.android.api.ConfigShowApi;
import tv.renvalio.android.api.NewTopicApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.ScoreAchievementWording;
import tv.renvalio.android.data.Topic;
import tv.renvalio.android.misc.FileUtils;
import tv.renvalio.android.ocher.qiniu.IO;
import tv.renvalio.android.ocher.qiniu.JSONObjectRet;
import tv.renvalio.android.ocher.qiniu.PutExtra;
import tv.renvalio.android.widget.RoundImageView;

public class NewTopicActivity extends BaseActivity implements
		NetworkMgr.OnApiCallFinishedListener {

	public static final String RELATED_OBJECT_NAME = "related_object_name";
	public static final String RELATED_OBJECT_ID = "related_object_id";
	public static final String RELATED_OBJECT_TYPE = "related_object_type";
	public static final String BOARD_ID = "board_id";
	public static final String CHARACTER_ID = "character_id";
	/**
	 * Request code for the gallery pick. onActivityResult reacts only to this code.
	 */
	public static final int PICK_PICTURE_RESUMABLE = 0;
	protected static final String TAG = "NewTopicActivity";
	/**
	 * Host placed in front of each uploaded key to build the image URL that gets posted.
	 */
	public static String domain = "topic-upload.example";
	private NewTopicApi newTopicApi;
	/**
	 * Read once when the activity instance is created and reused for every upload it starts.
	 */
	public String UP_TOKEN = tv.renvalio.android.ocher.qiniu.Config.getToken();
	private TextView confirmBtn;
	private InputMethodManager imm;
	private String relatedObjectId = null;
	/**
	 * -1 means no related type. It stays -1 when the extra is missing or not one of the known
	 * words.
	 */
	private int relatedObjectType = -1;
	private ViewGroup imageContainer;
	private LayoutInflater inflater;
	/**
	 * True while an upload is in flight. Both upload callbacks clear it, and onActivityResult and
	 * doUpload check it.
	 */
	boolean uploading = false;

	private ConfigShowApi<ScoreAchievementWording> scoreAchievementWordingApi;
	private ScoreAchievementWording achievementWording;

	private String boardId;
	private String characterId;
	private static final String GA_PREFIX = "new.topic";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_newtopic);

		inflater = getLayoutInflater();

		String mRelatedObjectName = getIntent().getStringExtra(
				RELATED_OBJECT_NAME);
		String mRelatedObjectId = getIntent().getStringExtra(RELATED_OBJECT_ID);
		String mRelatedObjectType = getIntent().getStringExtra(
				RELATED_OBJECT_TYPE);

		boardId = getIntent().getStringExtra(NewTopicActivity.BOARD_ID);
		characterId = getIntent().getStringExtra(NewTopicActivity.CHARACTER_ID);
		
		// An empty string counts the same as a missing extra, leaving relatedObjectId null.
		if (mRelatedObjectId != null && !mRelatedObjectId.equals("")) {
			relatedObjectId = mRelatedObjectId;
		}

		if (mRelatedObjectType != null && !mRelatedObjectType.equals("")) {
			// For example, "series" maps to Topic.RELATED_OBJECT_TYPE_SERIES, while any other
			// word, such as "movie", maps to -1.
			if (mRelatedObjectType.equals("tag")) {
				relatedObjectType = Topic.RELATED_OBJECT_TYPE_TAG;
			} else if (mRelatedObjectType.equals("series")) {
				relatedObjectType = Topic.RELATED_OBJECT_TYPE_SERIES;
			} else if (mRelatedObjectType.equals("celebrity")) {
				relatedObjectType = Topic.RELATED_OBJECT_TYPE_CELEBRITY;
			} else {
				relatedObjectType = -1;
			}
		}

		initView();
		initData();
		trackPageView(GA_PREFIX);
	}

	private void initData() {
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// The wording is only read after a successful post. Until it arrives achievementWording
		// stays null, and the post result then shows no wording toast.
		scoreAchievementWordingApi = new ConfigShowApi<ScoreAchievementWording>(
				ScoreAchievementWording.class, "score_archive_wording");
		NetworkMgr.getInstance().startSync(scoreAchievementWordingApi);
		NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
	}

	private void initView() {
		findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		confirmBtn = (TextView) findViewById(R.id.Confirm);
		confirmBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logged-out users get a dialog offering the login screen instead of a post.
				if (AccountManager.getInstance().isLogin()) {
					trackEvent(GA_PREFIX, "send.login");
					if (!newTopic()) {
					}
				} else {
					trackEvent(GA_PREFIX, "send.unlogin");
					builLoginDialog();
				}
			}
		});

		imageContainer = (ViewGroup) findViewById(R.id.ImageContainer);

		findViewById(R.id.AddImageButton).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(i, PICK_PICTURE_RESUMABLE);

						trackEvent(GA_PREFIX, "upload.image.click");
					}
				});
	}

	/**
	 * The negative button opens LoginActivity and the positive one only dismisses. Nothing is
	 * posted after logging in, so the user has to press send again.
	 */
	protected void builLoginDialog() {
		new AlertDialog.Builder(this)
				.setMessage("您还没有登录，登录后即可发帖和回帖啦！快去登录吧！")
				.setNegativeButton("登录", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(NewTopicActivity.this,
								LoginActivity.class);
						startActivity(intent);

						trackEvent(GA_PREFIX, "login.confirm");
					}
				})
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						trackEvent(GA_PREFIX, "login.cancel");
					}
				}).show();
	}

	protected boolean newTopic() {
		boolean posted = false;
		EditText contentEditText = (EditText) findViewById(R.id.Topic_Content);
		String content = contentEditText.getText().toString();

		// Only an exactly empty string is rejected; whitespace-only text is sent.
		if (content.equals("")) {
			Toast toast = Toast.makeText(getApplicationContext(), "内容不能为空",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			// Disabling the button keeps repeated taps from starting duplicate posts.
			// onApiCallFinished enables it again.
			confirmBtn.setText(getResources().getText(R.string.common_posting));
			confirmBtn.setEnabled(false);

			showLoadingNotification();

			// Uploaded image URLs are stored as the tags of the image views
			List<String> imageUris = new ArrayList<String>();
			// Thumbnails whose upload is still running or has failed have no tag and are left out.
			// For example, three images with one still uploading send two URLs.
			for (int ix = 0; ix < imageContainer.getChildCount(); ix++) {
				View child = imageContainer.getChildAt(ix);
				String url = (String) child.getTag();
				if (!TextUtils.isEmpty(url)) {
					imageUris.add(url);
				}
			}

			newTopicApi = new NewTopicApi();
			newTopicApi.setContent(content);
			newTopicApi.setRelatedObjectType(relatedObjectType);
			newTopicApi.setRelatedObjectId(relatedObjectId);
			newTopicApi.setImageUrls(imageUris);
			newTopicApi.setBoardId(boardId);
			// Always a one-element array. When no character id was passed, that element is null.
			newTopicApi.setCharacterIds(new String[]{characterId});
			NetworkMgr.getInstance().startSync(newTopicApi);

			posted = true;
		}
		return posted;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick returns without doing anything.
		if (resultCode == RESULT_OK) {
			// The request sent by AddImageButton.
			if (requestCode == PICK_PICTURE_RESUMABLE) {
				Uri uri = data.getData();
				if (uploading) {
					// doUpload only reports that an upload is already running.
					doUpload(uri, null);
					// No thumbnail is added, so the image has to be picked again once the running
					// upload ends.
					return;
				}
				// The file path is used only to decode the preview bitmap; the upload itself reads
				// from the uri.
				String filePath = FileUtils.getPath(uri, this);
				File file = new File(filePath);
				RoundImageView imageView = new RoundImageView(
						getApplicationContext());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setRectAdius(getResources().getDimensionPixelSize(
						R.dimen.hs_global_radius));

				Bitmap bitmap = FileUtils.decodeFile(file);
				imageView.setImageBitmap(bitmap);
				// Tapping a thumbnail offers to delete it. A deleted thumbnail is no longer in
				// imageContainer, so its URL is not posted.
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						builDeleteDialog(v);
					}
				});

				// The upload starts before the view is attached. onSuccess tags this view later,
				// even if it has been deleted in the meantime.
				doUpload(uri, imageView);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getResources()
						.getDimensionPixelSize(R.dimen.hs_new_topic_image_size),
						getResources().getDimensionPixelSize(
								R.dimen.hs_new_topic_image_size));
				layoutParams
						.setMargins(
								0,
								0,
								getResources()
										.getDimensionPixelSize(
												R.dimen.hs_new_topic_image_inner_margin),
								0);
				imageContainer.addView(imageView, layoutParams);
			}
		}
	}

	/**
	 * Confirming removes only the given thumbnail. An upload still running for it continues, but
	 * its URL ends up on a detached view.
	 */
	protected void builDeleteDialog(final View view) {
		new AlertDialog.Builder(this).setMessage("确定删除？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						imageContainer.removeView(view);
						dialog.dismiss();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				}).show();
	}

	private void doUpload(Uri uri, final View view) {
		if (uploading) {
			Toast.makeText(getApplicationContext(), "正在上传中", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// The flag is set before the asynchronous call, so a second pick during this upload is
		// refused.
		uploading = true;
		String key = tv.renvalio.android.ocher.qiniu.Config.getUploadFileName();

		PutExtra extra = new PutExtra();
		extra.checkCrc = 1;
		extra.params.put("x:from", "android");
		IO.putFile(this, UP_TOKEN, key, uri, extra, new JSONObjectRet() {
			@Override
			public void onSuccess(JSONObject resp) {
				Toast.makeText(NewTopicActivity.this, "上传成功",
						Toast.LENGTH_SHORT).show();
				uploading = false;
				String url = null;
				// If the response has no "key", the thumbnail stays untagged and is skipped when
				// posting, even though the success toast was already shown.
				try {
					url = resp.getString("key");
				} catch (Exception e) {
					return;
				}

				url = "http://" + domain + "/@/" + url;
				view.setTag(url);
			}

			@Override
			public void onFailure(Exception ex) {
				// The thumbnail stays on screen but untagged, so newTopic leaves it out.
				uploading = false;
				Log.v("NewTopicActivity", "Upload failed message ＝"
						+ ex.getMessage());
				Toast.makeText(NewTopicActivity.this, "Upload failed",
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showLoadingNotification() {
		findViewById(R.id.PopupLoadingNotification).setVisibility(View.VISIBLE);
		// Clears an animation left from an earlier hide, because that fade-out was kept applied
		// through fillAfter.
		findViewById(R.id.PopupLoadingNotification).setAnimation(null);
		findViewById(R.id.LoadingIndicator).startAnimation(
				AnimationUtils.loadAnimation(this, R.anim.rotate));
	}

	private void hideLoadingNotification() {
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fade_out);
		// fillAfter keeps the faded look until the listener below sets the popup to GONE.
		anim.setFillBefore(true);
		anim.setFillAfter(true);
		findViewById(R.id.PopupLoadingNotification).startAnimation(anim);

		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.LoadingIndicator).setAnimation(null);
				findViewById(R.id.PopupLoadingNotification).setVisibility(
						View.GONE);
			}
		});
	}

	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
		if (response.getApi() == newTopicApi) {
			hideLoadingNotification();
			// Success also needs a non-null Topic; a successful call with no data is handled as a
			// failure.
			if (!response.isSucceeded() || response.getData() == null) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"非常抱歉，发布失败，请再尝试一次", Toast.LENGTH_LONG);
				toast.show();

				confirmBtn.setEnabled(true);
			} else {
				if (achievementWording != null
						&& !TextUtils.isEmpty(achievementWording
								.getCreateTopic())) {
					Toast toast = Toast.makeText(getApplicationContext(),
							achievementWording.getCreateTopic(),
							Toast.LENGTH_LONG);
					toast.show();
				}
				Intent intent = new Intent();
				Topic topic = (Topic) response.getData();
				intent.putExtra("topic", topic);
				setResult(RESULT_OK, intent);
				finish();
			}
			// Runs after both branches, so the button is restored even after finish was called on
			// success.
			confirmBtn.setEnabled(true);
			confirmBtn
					.setText(getResources().getText(R.string.common_post));
		} else if (response.getApi() == scoreAchievementWordingApi
				&& response.isSucceeded() && response.getData() != null) {
			achievementWording = (ScoreAchievementWording) response.getData();
		}
	}

	@Override
	public void finish() {
		// imm is assigned in initData, so this relies on onCreate having run before finish.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		super.finish();
		// Called after super.finish so the closing screen slides out toward the bottom.
		overridePendingTransition(0, R.anim.slide_out_bottom);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Responses that arrive after this point, such as a post still in flight, are no longer
		// handled.
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
	}
}
