/*
 * Lets the user write and post a comment on an object. start() passes the object id, object type
 * and a post URL as extras. onCreate restores them from saved state when present, and
 * onSaveInstanceState saves them again. The send label turns from grey to blue once the text
 * reaches five characters. Tapping it checks length and non-space content, then posts a JSON body;
 * on success it sends a notice for the post URL and closes. Tapping the outer layout closes
 * without posting.
 */
package com.valletix.jalrorix.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.common.api.ApiFactory;
import com.valletix.jalrorix.common.app.AbsActivity;
import com.jalrorix.commonlib.model.BaseNetResult;
import com.jalrorix.tools.NoticeHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhotoCommentActivity extends AbsActivity {

    private String objectId;
    private String objectType;
    private String postUrl;

    /**
     * These extra keys must match the keys read in onCreate and saved in onSaveInstanceState.
     */
    public static void start(Context context, String objectId, String objectType, String postUrl) {
        Intent intent = new Intent(context, PhotoCommentActivity.class);
        intent.putExtra("arg_object_id", objectId);
        intent.putExtra("arg_object_type", objectType);
        intent.putExtra("arg_post_url", postUrl);
        context.startActivity(intent);
    }

    @BindView(R.id.commentEt)
    EditText commentEt;
    @BindView(R.id.commentTv)
    TextView commentTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_comment);

        ButterKnife.bind(this);
        Intent intent = getIntent();
        // Saved state takes priority over the intent extras when the activity is recreated.
        if (savedInstanceState != null) {
            objectId = savedInstanceState.getString("arg_object_id");
            objectType = savedInstanceState.getString("arg_object_type");
            postUrl = savedInstanceState.getString("arg_post_url");
        } else {
            objectId = intent.getStringExtra("arg_object_id");
            objectType = intent.getStringExtra("arg_object_type");
            postUrl = intent.getStringExtra("arg_post_url");
        }
        commentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The colour follows the raw length, spaces included: four characters show grey
                // and five show blue.
                if (s.length() < 5) {
                    commentTv.setTextColor(Color.parseColor("#ff999999"));
                } else {
                    commentTv.setTextColor(Color.parseColor("#ff03a9f4"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("arg_object_id", objectId);
        outState.putString("arg_object_type", objectType);
        outState.putString("arg_post_url", postUrl);
    }

    @OnClick({R.id.commentEt, R.id.commentTv, R.id.commentLayout})
    @SensorsDataInstrumented
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.commentLayout:
                finish();
                break;
            case R.id.commentTv:
                // Length counts spaces, so "     " (five spaces) passes this check and is caught
                // by the next one.
                if (commentEt.getText().length() < 5) {
                    toast("最少输入5个字");
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    break;
                } else {
                    // Only plain spaces are removed. For example, "     " becomes "" and is
                    // rejected, while "a    " becomes "a" and is posted with its spaces.
                    if (commentEt.getText().toString().replaceAll(" ", "").length() == 0) {
                        toast("评论不能全为空格");
                        break;
                    }
                }
                showProgress("正在提交评论...");
                Map<String, String> params = new HashMap<>();
                // objectType is sent under the key object_subtype. All three values go into the
                // body as strings.
                params.put("comment", commentEt.getText().toString());
                params.put("object_id", objectId);
                params.put("object_subtype", objectType);
                Gson gson = new Gson();
                String strEntity = gson.toJson(params);
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), strEntity);
                Call<BaseNetResult> call = ApiFactory.createDefault(PhotoCommentActivity.this).postComment(requestBody);
                call.enqueue(new Callback<BaseNetResult>() {
                    @Override
                    public void onResponse(Call<BaseNetResult> call, Response<BaseNetResult> response) {
                        // The progress indicator is hidden before the isFinishing check, so it
                        // never stays on screen after a response.
                        hideProgress();
                        if (isFinishing()) {
                            return;
                        }
                        // Retrofit gives a null body for a non-success HTTP status or an empty
                        // body, and both show the server error toast.
                        BaseNetResult result = response.body();
                        if (result == null) {
                            toast("服务器异常");
                        } else {
                            // error_code 0 means the comment was posted. 1001 shows a login prompt
                            // and starts the login flow. Any other code shows a retry message and
                            // keeps the screen open.
                            if (result.error_code == 0) {
                                // The notice is sent for postUrl before this screen finishes.
                                NoticeHelper.sendNotice(postUrl);
                                finish();
                            } else if (result.error_code == 1001) {
                                toast("您还没有登录,请登陆后重试");
                                login();
                            } else {
                                toast("服务器异常,请重试");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseNetResult> call, Throwable t) {
                        // Unlike onResponse, this path does not check isFinishing before showing
                        // the toast.
                        hideProgress();
                        toast("网络出现问题,请检测网络连接后重试");
                    }
                });
                break;
        }
    }

}
