/*
 * Creates a new tag using the tag passed in the "tag" extra: onCreate reads that tag, fills in a
 * known id for two fixed names when it has none, registers the activity with NetworkMgr and wires
 * the views. The finish button sends a TagCreateApi with that tag's id and the trimmed name and
 * description while a progress dialog shows, and onApiCallFinished handles only that call's
 * response. Either outcome closes the screen; on success with returned data, TagActivity is opened
 * for the new tag first.
 */
package tv.renvalio.android.ocher;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

import tv.renvalio.android.api.TagCreateApi;
import tv.renvalio.android.api.TagSearchApi;
import tv.renvalio.android.app.BaseActivity;
import tv.renvalio.android.data.Tag;

public class TagCreateActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {

    private ProgressDialog dialog;
    private  TagCreateApi saveApi;
    private EditText nameEdit;
    private EditText descEdit;
    private Tag tag;

    /**
     * The null and isShowing checks let it be called from both the response handler and onDestroy,
     * whether or not a request was ever sent.
     */
    private void hideProgress() {
        if (this.dialog != null && this.dialog.isShowing())
            this.dialog.dismiss();
    }

    private void initCmp() {
        nameEdit = (EditText) findViewById(R.id.TxtName);
        descEdit = (EditText) findViewById(R.id.TxtDesc);
        if(hasMeizuSmartBar()) {
            findViewById(R.id.BackIcon).setVisibility(View.GONE);
        } else {
            findViewById(R.id.BtnBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        findViewById(R.id.FinishBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = nameEdit.getText().toString().trim();
                String desc = descEdit.getText().toString().trim();
                // An empty or whitespace-only name is rejected with a toast and no request is
                // sent.
                if (title != null && !"".equals(title)) {
                    saveApi = new TagCreateApi(tag.getId(), title, desc);
                    // The dialog is cancelable (last argument true), which dismisses only the
                    // dialog; the request keeps running and its response still closes the
                    // activity.
                    dialog = ProgressDialog.show(TagCreateActivity.this, "请稍候", "正在创建标签...", false, true);
                    NetworkMgr.getInstance().startSync(saveApi);
                } else {
                    Toast.makeText(TagCreateActivity.this, "请填写分类名", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> apiCallResponse) {
        // Compares by reference with the latest saveApi, so only this activity's create request is
        // handled; a second tap replaces saveApi and the earlier response is then ignored.
        if (apiCallResponse.getApi() == saveApi){
            hideProgress();
            if (apiCallResponse.isSucceeded()) {
                Toast.makeText(TagCreateActivity.this, "分类创建成功", Toast.LENGTH_SHORT).show();
                if(apiCallResponse.getData() != null) {
                    Tag tag = (Tag)apiCallResponse.getData();
                    if(tag != null) {
                        Intent intent = new Intent(this, TagActivity.class);
                        intent.putExtra("tag", tag);
                        startActivity(intent);
                    }
                }
                finish();
            } else {
                Toast.makeText(TagCreateActivity.this, "分类创建失败，请稍候重试" , Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_create);
        tag = (Tag) this.getIntent().getSerializableExtra("tag");
        // Fills in a fixed id from TagSearchApi for the two built-in names when the passed tag
        // lacks one, so the create request carries an id for them.
        if(tag.getName().equals("电影") && tag.getId() == null) {
            tag.setId(TagSearchApi.MONGOID_MOVIE);
        } else if(tag.getName().equals("电视剧") && tag.getId() == null) {
            tag.setId(TagSearchApi.MONGOID_SERIES);
        }
        // Registered before initCmp wires the button, so no request can be sent before the
        // activity listens for responses.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        initCmp();
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        super.onDestroy();
    }
}
