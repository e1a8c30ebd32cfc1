/*
 * Lets a logged-in user change their nickname, gender and avatar, and saves all three through one
 * EditUserApi request. A camera photo is written to a temp file and then cropped into a 200x200
 * file. A gallery pick returns its cropped bitmap inline. Either way the image lands in the bitmap
 * field. On confirm, a non-null bitmap is first uploaded on a background task, and the returned
 * URL is set on the request before it starts; otherwise the request starts at once. A NetworkMgr
 * listener matches the response by request identity, updates AccountManager and finishes with the
 * new avatar URL.
 */
package tv.renvalio.android.ocher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.renvalio.android.api.EditUserApi;
import tv.renvalio.android.app.AccountManager;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.ApiErrorMessage;
import tv.renvalio.android.data.User;
import tv.renvalio.android.misc.ImageUtil;
import tv.renvalio.android.uploader.UpYunException;
import tv.renvalio.android.uploader.Uploader;

public class EditUserActivity extends BaseActivity {

    public static final int RESULT_CODE_LOG = 455;
    /**
     * Sent as the result code on a successful save. Its value 0 equals Activity.RESULT_CANCELED,
     * so callers must compare against this constant rather than RESULT_OK.
     */
    public static final int EDIT_SUCCESS = 0;

    /**
     * Edge length in pixels of the square crop asked of the camera crop flow.
     */
    private static final int SIZE = 200;
	/**
	 * The request codes below tell the onActivityResult cases apart.
	 */
	private static final int CROP_SMALL_PICTURE = 4;
	private static final int TAKE_SMALL_PICTURE = 2;
	private static final int CHOOSE_BIG_PICTURE = 5;
	private static final int CHOOSE_SMALL_PICTURE = 6;
	/**
	 * The camera flow uses two file URIs on external storage: the temp_avatar_tmp file holds the
	 * full camera photo, and the temp_avatar file receives the cropped result that gets decoded.
	 */
	private static final String IMAGE_FILE_LOCATION = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/HHMovie/temp_avatar.jpg";
	private static final String TMP_IMAGE_FILE_LOCATION = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/HHMovie/temp_avatar_tmp.jpg";
	private static final Uri imageUri= Uri.parse(IMAGE_FILE_LOCATION);
    private static final Uri tmpImageUri = Uri.parse(TMP_IMAGE_FILE_LOCATION);

    /**
     * Avatar display options: the default user drawable shows while loading and when the URL is
     * empty, and the image gets rounded corners of radius 10.
     */
    public static final DisplayImageOptions AVATER_DISPLAY_IMAGE_OPTIONS = ImageUtil.ROOT_OPTIONS
            .showImageForEmptyUri(R.drawable.user_default_image)
            .showStubImage(R.drawable.user_default_image)
            .displayer(new FadeInBitmapDisplayer(500))
            .displayer(new RoundedBitmapDisplayer(10))
            .build();

    private EditText nicknameEditText;
    private ViewGroup genderMaleSelection;
    private ViewGroup genderFemaleSelection;
    private ImageView avatarImage;
    private EditUserApi editUserApi;
    /**
     * Read from AccountManager in onCreate; an empty value ends the screen before any view is
     * wired.
     */
    private String userId;

    private ProgressDialog progress;
    /**
     * Set only when the user picks a new avatar. A non-null value makes saveResult upload it
     * before sending the edit.
     */
    private Bitmap bitmap;
    /**
     * 改变头像
     */
	private void changeAvatar() {

        new AlertDialog.Builder(this)
                .setTitle("头像设置")
                .setPositiveButton("拍照", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent takeSmallPictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takeSmallPictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmpImageUri);
                        startActivityForResult(takeSmallPictureIntent, TAKE_SMALL_PICTURE);
                    }
                })
                .setNegativeButton("相册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent requestCodeIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        requestCodeIntent.setType("image/*");
                        requestCodeIntent.putExtra("crop", "true");

                        requestCodeIntent.putExtra("aspectX", 1);
                        requestCodeIntent.putExtra("aspectY", 1);
                        requestCodeIntent.putExtra("outputX", 200);
                        requestCodeIntent.putExtra("outputY", 200);
                        requestCodeIntent.putExtra("scale", true);
                        requestCodeIntent.putExtra("return-data", true);
                        requestCodeIntent.putExtra("outputFormat",
                                Bitmap.CompressFormat.JPEG.toString());
                        requestCodeIntent.putExtra("noFaceDetection", true);
                        startActivityForResult(requestCodeIntent,
                                CHOOSE_SMALL_PICTURE);
                    }
                })
                .show();
    }

    /**
     * Crops the camera photo stored at tmpImageUri into a 1:1 image of outputX by outputY, written
     * to uri. Because return-data is false, the caller reads the file afterwards rather than the
     * intent.
     */
    private void cropImageUri(Uri uri, int outputX, int outputY,
                              int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(tmpImageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Returns null when the stream cannot be opened or the data is not a decodable image; the
     * IOException is only logged. The stream is closed in finally even if decoding throws.
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void finish() {
        // The listener is removed here as well as in onDestroy, so no edit response is handled
        // once the screen is closing, and an open progress dialog is dismissed with it.
        super.finish();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
        hideProgress();
    }

    @Override
    protected void onDestroy() {
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
        super.onDestroy();
    }

    /**
     * Encodes the whole bitmap to PNG in memory for the uploader. PNG is lossless, so the quality
     * argument of 100 has no effect on the output.
     */
    private InputStream getStreamFromBitmap(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, which leaves any earlier bitmap choice in
		// place.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case TAKE_SMALL_PICTURE:
				// Camera step done: crop the temp photo into imageUri, which comes back as
				// CROP_SMALL_PICTURE.
				cropImageUri(imageUri, SIZE, SIZE, CROP_SMALL_PICTURE);
				break;
			case CROP_SMALL_PICTURE:
				if(imageUri!=null){
                    bitmap = decodeUriAsBitmap(imageUri);
					avatarImage.setImageBitmap(bitmap);
				}
				break;
			case CHOOSE_BIG_PICTURE:
				if(imageUri!=null){
                    bitmap = decodeUriAsBitmap(imageUri);
					avatarImage.setImageBitmap(bitmap);
				}
                    break;
			case CHOOSE_SMALL_PICTURE:
				if(imageUri!=null){
					// Gallery path: the cropped bitmap arrives inline under the "data" extra
					// because the pick intent asked for return-data.
					bitmap = data.getParcelableExtra("data");
					avatarImage.setImageBitmap(bitmap);
				}
				break;
			}
		}
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_user_layout);
        userId = AccountManager.getInstance().getUserId();
        // Without a logged-in user the screen shows a login prompt and closes. The return skips
        // view setup and listener registration; finish() still runs its removal and hideProgress,
        // with progress still null.
        if(TextUtils.isEmpty(userId)) {
            Toast.makeText(getApplicationContext(), "请先登录", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        nicknameEditText = (EditText) findViewById(R.id.NicknameEditText);
        genderMaleSelection = (ViewGroup) findViewById(R.id.GenderMaleSelection);
        genderFemaleSelection = (ViewGroup) findViewById(R.id.GenderFemaleSelection);
        avatarImage = (ImageView) findViewById(R.id.AvatarImage);
        if (OcherUtils.hasMeizuSmartBar()) {
            findViewById(R.id.BtnBack).setVisibility(View.GONE);
        } else {
            findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        findViewById(R.id.ConfirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveResult();
            }
        });
        String nickname = AccountManager.getInstance().getNick();
        if(!TextUtils.isEmpty(nickname)) {
            nicknameEditText.setText(nickname);
        }
        findViewById(R.id.ChangeAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAvatar();
            }
        });
        // Preselects the stored gender. Any other value leaves both options unselected, and
        // saveResult then refuses to save until one is chosen.
        if(AccountManager.getInstance().getGender() == User.GENDER_MALE) {
            setGenderSelected(genderMaleSelection, true);
        } else if(AccountManager.getInstance().getGender() == User.GENDER_FEMALE) {
            setGenderSelected(genderFemaleSelection, true);
        }
        // Each gender option toggles itself and always clears the other, so at most one is
        // selected, while both may end up unselected.
        genderMaleSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(genderMaleSelection.isSelected()) {
                    setGenderSelected(genderMaleSelection, false);
                } else {
                    setGenderSelected(genderMaleSelection, true);
                }
                setGenderSelected(genderFemaleSelection, false);
            }
        });
        genderFemaleSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(genderFemaleSelection.isSelected()) {
                    setGenderSelected(genderFemaleSelection, false);
                } else {
                    setGenderSelected(genderFemaleSelection, true);
                }
                setGenderSelected(genderMaleSelection, false);
            }
        });
        String avatarUrl = AccountManager.getInstance().getAvatarUrl();
        if(!TextUtils.isEmpty(avatarUrl)) {
            ImageLoader.getInstance().displayImage(avatarUrl, avatarImage, AVATER_DISPLAY_IMAGE_OPTIONS);
        }
        // Removed in finish() and onDestroy(). The listener hears every API call and filters by
        // request object.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(onApiCallFinishedListener);

    }

    /**
     * Validates in order, gender first and then the trimmed nickname, with a toast for the first
     * failure. Gender starts as female and becomes male only when the male option is selected.
     */
    private void saveResult() {
        if(!genderFemaleSelection.isSelected() && !genderMaleSelection.isSelected()) {
            Toast.makeText(getApplicationContext(), "请选择性别", Toast.LENGTH_LONG).show();
        } else {
            // gender: 1 男 2 女
            int gender = User.GENDER_FEMALE;
            if(genderMaleSelection.isSelected()) {
                gender = User.GENDER_MALE;
            }
            String nickname = nicknameEditText.getText().toString().trim();
            if(TextUtils.isEmpty(nickname)) {
                Toast.makeText(getApplicationContext(), "请填写昵称", Toast.LENGTH_LONG).show();
            } else {
                // A fresh request object is built on every save. The listener compares by
                // identity, so only the response to the latest attempt is handled.
                editUserApi = new EditUserApi(userId);
                editUserApi.setGender(gender);
                editUserApi.setNick(nickname);
                // The dialog is cancelable and is dismissed by the listener or by finish().
                progress = ProgressDialog.show(this, "请稍候", "正在修改...", false, true);
                if(bitmap != null){
                    new RegisterTask().execute();
                }else {
                    NetworkMgr.getInstance().startSync(editUserApi);
                }
            }
        }
    }

    private void setGenderSelected(ViewGroup genderContainer, boolean selected) {
        genderContainer.setSelected(selected);
        for(int location = 0; location < genderContainer.getChildCount(); location++) {
            genderContainer.getChildAt(location).setSelected(selected);
        }
    }

    /**
     * Shared by all API calls through NetworkMgr, so it first filters on the current editUserApi.
     * On success with data, the returned user replaces the stored account and the screen finishes
     * with the avatar URL under the "avatar" key. On failure, a server message containing "invalid
     * parameter(s): nick" gets a duplicate-nickname toast, and anything else gets a
     * network-trouble toast.
     */
    private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {

        @Override
        public void onApiCallFinished(ApiCallResponse<?> response) {
            if(response.getApi() == editUserApi) {
                hideProgress();
                if(response.isSucceeded() && response.getData() != null) {
                    final User user = (User) response.getData();
                    AccountManager.getInstance().login(user);
                    Intent intent = new Intent();
                    intent.putExtra("avatar", user.getAvatarUrl());
                    setResult(EDIT_SUCCESS, intent);
                    finish();
                } else {
                    ApiErrorMessage errMsg = (ApiErrorMessage) response.getErrorMessage();
                    if(errMsg.getError() != null && errMsg.getError().getMessage() != null &&
                            errMsg.getError().getMessage().contains("invalid parameter(s): nick")) {
                        Toast.makeText(getApplicationContext(), "昵称和别人重复了，修改一下吧。", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "您的网络好像不给力哦～", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

    };

    /**
     * Does nothing when no dialog was created or it is already hidden, so both finish() and the
     * listener can call it.
     */
    private void hideProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * Runs the avatar upload off the main thread, then starts the edit request from the same
     * background thread. A null or empty upload result, or an UpYunException, still sends the
     * edit, just without a new avatar URL. The returned string is the upload result, or "" when
     * the upload threw.
     */
    private class RegisterTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            String result = "";
            try {
                result = Uploader.upload(getStreamFromBitmap(bitmap));
                if(result != null && !result.equals("")){
                    editUserApi.setAvatarUrl(result);
                }

                NetworkMgr.getInstance().startSync(editUserApi);


            } catch (UpYunException e) {
                e.printStackTrace();
                NetworkMgr.getInstance().startSync(editUserApi);
            }
            return result;
        }
    }

}
