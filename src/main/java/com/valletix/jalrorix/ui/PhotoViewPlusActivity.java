/*
 * Shows a post's photos in a pager with a caption, an author avatar and a bar of like, comment,
 * favorite and share buttons built from server-supplied button configs. Intent extras, or a saved
 * bundle on recreation, seed the post identity, and each onResume calls loadStatus, which fetches
 * fresh counts, texts and button configs, redraws the caption for the current page and rebuilds
 * the bar. Button clicks post actions through ApiFactory and change the buttons and counts from
 * the reply. Page changes, taps and image loads come in through base-class hooks that keep the
 * page number, the caption and the visibility of the original-image button up to date.
 */
package com.valletix.jalrorix.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.valletix.jalrorix.R;
import com.valletix.jalrorix.common.api.ApiFactory;
import com.valletix.jalrorix.model.PhotoViewBtnConfig;
import com.valletix.jalrorix.model.PostShareInfo;
import com.valletix.jalrorix.model.PraiseShareCount;
import com.valletix.jalrorix.utils.AppUtils;
import jp.wasabeef.glide.transformations.CropCircleTransformation;
import com.like.LikeButton;
import com.jalrorix.commonlib.activity.AbsFoundationActivity;
import com.jalrorix.commonlib.activity.BasePhotoViewActivity;
import com.jalrorix.commonlib.view.HtmlDrawableCallback;
import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.util.CommonUtils;
import com.jalrorix.util.FileUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Relies on the base class for viewPager, largePicUrls, originalPicUrls and the image and share
 * helpers; it overrides the hooks for page display, taps and image loading.
 */
public class PhotoViewPlusActivity extends BasePhotoViewActivity implements View.OnClickListener {

    @BindView(R.id.titleLayout)
    RelativeLayout titleLayout;
    @BindView(R.id.headImg)
    ImageView headImg;
    @BindView(R.id.moreImg)
    ImageView moreImg;
    @BindView(R.id.controlLayout)
    LinearLayout controlLayout;
    @BindView(R.id.status_bar_layout)
    LinearLayout statusBarLayout;
    @BindView(R.id.content)
    TextView content;
    @BindView(R.id.inputLayout)
    LinearLayout inputLayout;


    /**
     * These views and buttons are replaced each time refreshStatusBar rebuilds the bar; click
     * handlers read the fields, so they act on the most recently inflated button.
     */
    private View likeItemView;
    private View commentItemView;
    private View favItemView;
    private View shareItemView;
    private TextView commentCountView;
    private TextView likeCountView;
    private TextView favCountView;
    private TextView shareCountView;
    private LikeButton likeButton;
    private LikeButton commentButton;
    private LikeButton favButton;
    private LikeButton shareButton;

    /**
     * Post identity and share texts; onSaveInstanceState saves all of these and onCreate restores
     * them on recreation.
     */
    private String headImgUrl;
    private String commentObjType;
    private String shareObjType;
    private String postUrl;
    private String objectId;
    private String postContent;
    private String postTitle;
    private String shareContent;
    private String shareFriend;

    /**
     * Set while a like or favorite request is pending so a repeat tap only shows a toast; each is
     * cleared in the reply or failure callback.
     */
    private boolean likeInProgress;
    private boolean favInProgress;
    private String userId;
    /**
     * Button that loads the original-resolution image; onImageShown, onPhotoTap and onImageLoaded
     * decide whether it is shown.
     */
    protected View actionOriginView;

    /**
     * Created anew on each showMorePopup call.
     */
    private PopupWindow morePopup;

    /**
     * Button configs in display order; null until supplied by the intent, the saved state or a
     * successful loadStatus, and refreshStatusBar does nothing while it is null.
     */
    private ArrayList<PhotoViewBtnConfig> statusBarItems;
    /**
     * Whether the title, control bar and original-image button are on screen; onImageShown
     * requires it to be true before showing the original-image button.
     */
    boolean controlsVisible = true;

    /**
     * ButterKnife must bind before initViews and refreshStatusBar touch the bound views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view_plus);
        ButterKnife.bind(this);
        Intent intent = getIntent();
        // A non-null saved state means the activity is being recreated, so every value comes from
        // the bundle written by onSaveInstanceState rather than from the intent.
        Bundle args = savedInstanceState;
        // A fresh start reads only six extras; postContent, postTitle, shareContent and
        // shareObjType stay null until loadStatus or the shares button config fills them.
        if (args == null) {
            headImgUrl = intent.getStringExtra("arg_head_img");
            userId = intent.getStringExtra("arg_user_id");
            objectId = intent.getStringExtra("arg_object_id");
            commentObjType = intent.getStringExtra("arg_comment_obj_type");
            postUrl = intent.getStringExtra("arg_post_url");
            statusBarItems = intent.getParcelableArrayListExtra("arg_status_bar");
        } else {
            statusBarItems = args.getParcelableArrayList("arg_status_bar");
            headImgUrl = args.getString("arg_head_img");
            userId = args.getString("arg_user_id");
            postUrl = args.getString("arg_post_url");
            objectId = args.getString("arg_object_id");
            postContent = args.getString("arg_post_content");
            postTitle = args.getString("arg_post_title");
            shareObjType = args.getString("arg_share_obj_type");
            commentObjType = args.getString("arg_comment_obj_type");
            shareContent = args.getString("arg_share_content");
            shareFriend = args.getString("arg_share_friend");
        }

        content.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // initViews sets up the pager before refreshStatusBar builds the buttons from whatever
        // configs are already known.
        initViews();
        refreshStatusBar();
    }

    /**
     * Reloads the post state on every resume so counts changed elsewhere, for example after
     * commenting, appear when the user comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadStatus();
    }

    /**
     * One-based number of the page on screen, set by showPageIndicator; showShareDialog picks the
     * image at pageIndex - 1, so page 3 shares largePicUrls[2].
     */
    private int pageIndex = 1;
    /**
     * Guards loadStatus so overlapping resumes do not start a second request while one is pending.
     */
    private boolean isLoading;

    /**
     * Fetches the post info for objectId; on a body with error_code 0 it replaces the button
     * configs and texts, then redraws the caption and the bar.
     */
    private void loadStatus() {
        if (isLoading) return;
        isLoading = true;
        ApiFactory.createDefault(this).getPostInfo(objectId).enqueue(new Callback<PostShareInfo>() {
            @Override
            public void onResponse(Call<PostShareInfo> call, Response<PostShareInfo> response) {
                isLoading = false;
                // The activity may have finished while the request ran, so its views are left
                // alone.
                if (isFinishing()) {
                    return;
                }
                PostShareInfo result = response.body();
                // A null body or any other error code leaves the current configs and caption
                // unchanged.
                if (result != null && result.error_code == 0) {
                    statusBarItems = result.status_bar;
                    postContent = result.post_content;
                    postTitle = result.share_title;
                    shareContent = result.share_content;
                    // Redraws the caption for the page already on screen so the newly fetched post
                    // content is shown without waiting for a page change.
                    showPageIndicator(pageIndex);
                    refreshStatusBar();
                }
            }

            @Override
            public void onFailure(Call<PostShareInfo> call, Throwable t) {
                isLoading = false;
            }
        });
    }

    /**
     * Loads the avatar as a circle, wires the pager through the base class and shows the comment
     * input only when a comment object type was given.
     */
    private void initViews() {
        Glide.with(this).load(headImgUrl).placeholder(R.drawable.default_icon).bitmapTransform(new Transformation[]{new CropCircleTransformation(Glide.get(this).getBitmapPool())}).into(headImg);
        actionOriginView = findViewById(R.id.action_origin);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        setupViewPager();
        // Without a comment object type openComment has nothing to target, so the input row is
        // hidden.
        if (!TextUtils.isEmpty(commentObjType)) {
            inputLayout.setVisibility(View.VISIBLE);
        } else {
            inputLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the bar and inflates one button per config in list order; names other than likes,
     * comments, favs and shares add nothing.
     */
    private void refreshStatusBar() {
        if (isFinishing()) {
            return;
        }
        if (statusBarItems == null) {
            return;
        }
        // Removing old views first keeps a rebuild from duplicating buttons when loadStatus calls
        // this again.
        statusBarLayout.removeAllViews();
        for (PhotoViewBtnConfig item : statusBarItems) {
            switch (item.name) {
                case "likes":
                    // The like button reflects the config's is_like and count; the captured item
                    // supplies object_type for the request.
                    likeItemView = View.inflate(this, R.layout.photo_view_button_item, null);
                    likeCountView = (TextView) likeItemView.findViewById(R.id.count);
                    setCountText(likeCountView, item.count);
                    likeButton = (LikeButton) likeItemView.findViewById(R.id.anim_button);
                    likeButton.setLikeDrawableRes(R.drawable.photoview_like_hover);
                    likeButton.setUnlikeDrawableRes(R.drawable.photoview_like);
                    likeButton.setLiked(item.is_like);
                    statusBarLayout.addView(likeItemView);
                    likeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (!AppUtils.checkLogin(PhotoViewPlusActivity.this)) {
                                return;
                            }
                            // Ignores taps while a like request is pending so the count is not
                            // posted twice.
                            if (likeInProgress) {
                                toast("\u8bf7\u52ff\u9891\u7e41\u64cd\u4f5c");
                                return;
                            }
                            // A like cannot be withdrawn here, so a tap on an already-liked button
                            // only shows a toast.
                            if (likeButton.isLiked()) {
                                toast("\u6682\u4e0d\u652f\u6301\u53d6\u6d88\u60a8\u7684\u8d5e");
                                return;
                            }

                            likeInProgress = true;
                            // Plays the like animation at once; every failure branch below sets it
                            // back to unliked.
                            likeButton.onClick(v);
                            ApiFactory.createDefault(PhotoViewPlusActivity.this)
                                    .postAction(objectId, "praise", item.object_type, "")
                                    .enqueue(new Callback<PraiseShareCount>() {
                                        @Override
                                        public void onResponse(Call<PraiseShareCount> call, Response<PraiseShareCount> response) {
                                            if (isFinishing()) {
                                                return;
                                            }
                                            likeInProgress = false;
                                            PraiseShareCount result = response.body();
                                            if (result == null) {
                                                toast("\u670d\u52a1\u5668\u5f02\u5e38,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                                                likeButton.setLiked(false);
                                                return;
                                            }
                                            // Error code 1001 opens the login page and undoes the
                                            // optimistic like.
                                            if (result.errcode == 1001) {
                                                NoticeHelper.openLogin();
                                                likeButton.setLiked(false);
                                                return;
                                            }
                                            // Only retcode SUCC keeps the like and takes
                                            // count_praise from the reply as the new count, for
                                            // example 12 shown after liking a post that had 11.
                                            if ("SUCC".equals(result.retcode)) {
                                                setCountText(likeCountView, result.count_praise);
                                            } else {
                                                toast("\u70b9\u8d5e\u5931\u8d25");
                                                likeButton.setLiked(false);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<PraiseShareCount> call, Throwable t) {
                                            if (isFinishing()) {
                                                return;
                                            }
                                            toast("\u7f51\u7edc\u5f02\u5e38,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                                            likeButton.setLiked(false);
                                            likeInProgress = false;
                                        }
                                    });
                        }
                    });

                    break;
                // The comment button opens postUrl instead of posting an action, and its liked and
                // unliked images are the same.
                case "comments":
                    commentItemView = View.inflate(this, R.layout.photo_view_button_item, null);
                    commentCountView = (TextView) commentItemView.findViewById(R.id.count);
                    setCountText(commentCountView, item.count);
                    commentButton = (LikeButton) commentItemView.findViewById(R.id.anim_button);
                    commentButton.setLikeDrawableRes(R.drawable.photoview_comment);
                    commentButton.setUnlikeDrawableRes(R.drawable.photoview_comment);
                    statusBarLayout.addView(commentItemView);
                    commentButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Without a post URL there is nothing to open, so only a toast is
                            // shown.
                            if (TextUtils.isEmpty(postUrl)) {
                                toast("\u83b7\u53d6\u5730\u5740\u5931\u8d25");
                            } else {
                                NoticeHelper.openUrl(postUrl);
                            }
                        }
                    });
                    break;
                // Unlike the like button, the favorite button toggles both ways; the server reply
                // decides the final state.
                case "favs":
                    favItemView = View.inflate(this, R.layout.photo_view_button_item, null);
                    favCountView = (TextView) favItemView.findViewById(R.id.count);
                    favCountView.setVisibility(View.VISIBLE);
                    setCountText(favCountView, item.count);
                    favButton = (LikeButton) favItemView.findViewById(R.id.anim_button);
                    favButton.setUnlikeDrawableRes(R.drawable.photoview_favr);
                    favButton.setLikeDrawableRes(R.drawable.photoview_favr_hover);
                    favButton.setLiked(item.is_fav);
                    // The listener is attached before the view is added, which works because the
                    // item view is already fully inflated.
                    favButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!AppUtils.checkLogin(PhotoViewPlusActivity.this)) {
                                return;
                            }
                            if (favInProgress) {
                                toast("\u8bf7\u52ff\u9891\u7e41\u64cd\u4f5c");
                                return;
                            }
                            favInProgress = true;
                            // Flips the button straight away; an error reply or a failure flips it
                            // back by negating the current state.
                            favButton.onClick(v);
                            ApiFactory.createDefault(PhotoViewPlusActivity.this)
                                    .postAction(objectId, "favorite", item.object_type, item.fav_type)
                                    .enqueue(new Callback<PraiseShareCount>() {
                                        @Override
                                        public void onResponse(Call<PraiseShareCount> call, Response<PraiseShareCount> response) {
                                            if (isFinishing()) {
                                                return;
                                            }
                                            favInProgress = false;
                                            PraiseShareCount result = response.body();
                                            if (result == null) {
                                                toast("\u670d\u52a1\u5668\u5f02\u5e38,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                                                favButton.setLiked(!favButton.isLiked());
                                                return;
                                            }
                                            if (result.errcode == 1001) {
                                                NoticeHelper.openLogin();
                                                favButton.setLiked(!favButton.isLiked());
                                                return;
                                            }
                                            // FAVORITE and UNFAVORITE set the state explicitly, so
                                            // the button ends up matching the server even if the
                                            // optimistic flip guessed wrong; both replies carry
                                            // the new total in count_praise.
                                            if ("FAVORITE".equals(result.retcode)) {
                                                setCountText(favCountView, result.count_praise);
                                                favButton.setLiked(true);
                                            } else if ("UNFAVORITE".equals(result.retcode)) {
                                                setCountText(favCountView, result.count_praise);
                                                favButton.setLiked(false);
                                            } else {
                                                favButton.setLiked(!favButton.isLiked());
                                                toast("\u64cd\u4f5c\u5931\u8d25");
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<PraiseShareCount> call, Throwable t) {
                                            if (isFinishing()) {
                                                return;
                                            }
                                            toast("\u64cd\u4f5c\u5931\u8d25");
                                            favButton.setLiked(!favButton.isLiked());
                                            favInProgress = false;
                                        }
                                    });
                        }
                    });
                    statusBarLayout.addView(favItemView);
                    break;
                // Records this config's object_type in shareObjType so a completed share can be
                // reported with it.
                case "shares":
                    shareItemView = View.inflate(this, R.layout.photo_view_button_item, null);
                    statusBarLayout.addView(shareItemView);
                    shareCountView = (TextView) shareItemView.findViewById(R.id.count);
                    setCountText(shareCountView, item.count);
                    shareButton = (LikeButton) shareItemView.findViewById(R.id.anim_button);
                    shareButton.setLikeDrawableRes(R.drawable.photoview_share);
                    shareButton.setUnlikeDrawableRes(R.drawable.photoview_share);
                    shareObjType = item.object_type;
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showShareDialog();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Counts of zero or below hide the label; positive counts are formatted by
     * CommonUtils.formatCount.
     */
    private void setCountText(TextView countText, int count) {
        if (count > 0) {
            countText.setVisibility(View.VISIBLE);
            countText.setText(CommonUtils.formatCount(this, count));
        } else {
            countText.setVisibility(View.GONE);
        }
    }

    /**
     * Fills empty share texts with fixed defaults, stores them in the fields so later saves keep
     * them, then shares the current page's large image.
     */
    private void showShareDialog() {
        if (TextUtils.isEmpty(postTitle)) {
            postTitle = "\u7eb3\u7c73\u76d2\u8d34\u56fe\u79c0";
        }
        if (TextUtils.isEmpty(shareContent)) {
            shareContent = "\u4e13\u5c5e\u8d34\u56fe\u793e\u533a\uff0c\u79c0\u7f8e\u56fe\u4e0a\u70ed\u95e8\uff0c\u6d77\u91cf\u7f8e\u56fe\u5728\u7b49\u4f60\uff01";
        }
        if (TextUtils.isEmpty(shareFriend)) {
            shareFriend = "\u4e13\u5c5e\u8d34\u56fe\u793e\u533a\uff0c\u79c0\u7f8e\u56fe\u4e0a\u70ed\u95e8\uff0c\u6d77\u91cf\u7f8e\u56fe\u5728\u7b49\u4f60\uff01";
        }
        // pageIndex is one-based, so subtracting one gives the array index of the image on screen.
        showShare(null, largePicUrls[pageIndex - 1], postUrl, postTitle, shareFriend, shareContent, new AbsFoundationActivity.ShareResultCallback() {
            @Override
            public void onShareResult(boolean succ, String platform) {
                // The share is reported only when it succeeded and a shares config supplied
                // shareObjType; a reply with retcode SUCC updates the share count from
                // count_share.
                if (succ && !TextUtils.isEmpty(shareObjType)) {
                    ApiFactory.createDefault(PhotoViewPlusActivity.this)
                            .postAction(objectId, "share", shareObjType, "")
                            .enqueue(new Callback<PraiseShareCount>() {
                                @Override
                                public void onResponse(Call<PraiseShareCount> call, Response<PraiseShareCount> response) {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    PraiseShareCount result = response.body();
                                    if (result != null && "SUCC".equals(result.retcode)) {
                                        setCountText(shareCountView, result.count_share);
                                    }
                                }

                                @Override
                                public void onFailure(Call<PraiseShareCount> call, Throwable t) {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    Log.i("PhotoViewPlusActivity", "onFailure: share");
                                }
                            });
                }
            }
        });
    }

    /**
     * Saves every value onCreate reads back on recreation, including those fetched by loadStatus.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("arg_status_bar", statusBarItems);
        outState.putString("arg_head_img", headImgUrl);
        outState.putString("arg_user_id", userId);
        outState.putString("arg_post_url", postUrl);
        outState.putString("arg_share_obj_type", shareObjType);
        outState.putString("arg_comment_obj_type", commentObjType);
        outState.putString("arg_object_id", objectId);
        outState.putString("arg_post_content", postContent);
        outState.putString("arg_share_content", shareContent);
        outState.putString("arg_share_friend", shareFriend);
        outState.putString("arg_post_title", postTitle);
    }

    /**
     * Builds a caption such as "2/7" for page 2 of 7, with "/7" at 11dp, then appends the post
     * content rendered from HTML when there is any.
     */
    @Override
    protected void showPageIndicator(int position) {
        pageIndex = position;
        SpannableStringBuilder ssb = new SpannableStringBuilder("" + position);
        SpannableString ss = new SpannableString("/" + largePicUrls.length);
        ss.setSpan(new AbsoluteSizeSpan(11,true),0,ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(ss);
        if (TextUtils.isEmpty(postContent)) {
            content.setText(ssb);
        } else {
            // Closes any whitespace between "<" and "img", so "< img src=..." becomes "<img
            // src=..." and Html.fromHtml treats it as an image tag.
            String html = postContent.replaceAll("<\\s*img", "<img");
            Spanned desc;
            // API 24 and above take a flags argument; both branches pass HtmlDrawableCallback as
            // the image getter so inline images load into the content view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                desc = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT, new HtmlDrawableCallback(this, content), null);
            } else {
                desc = Html.fromHtml(html, new HtmlDrawableCallback(this, content), null);
            }
            ssb.append(" ");
            ssb.append(desc);
            content.setText(ssb);
        }
    }

    /**
     * Toggles the overlay controls on a photo tap.
     */
    @Override
    protected void onPhotoTap() {
        if (controlsVisible) {
            controlsVisible = false;
            controlLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.GONE);
            actionOriginView.setVisibility(View.GONE);
        } else {
            controlsVisible = true;
            controlLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
            // Asks onImageShown instead of showing the original-image button directly, because it
            // applies only to some images; controlsVisible must already be true, as that check
            // requires it.
            onImageShown(viewPager.getCurrentItem());
        }
    }

    /**
     * Offers share and save-image actions in a popup under the more icon; tapping the popup's
     * background or an action dismisses it first.
     */
    private void showMorePopup() {
        View view = LayoutInflater.from(this).inflate(R.layout.popuplayout, null);
        morePopup = new PopupWindow(this);
        morePopup.setContentView(view);
        morePopup.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
        morePopup.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A background is set together with outside-touchable and focusable so taps outside the
        // popup and the back key close it.
        morePopup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.photoViewTransparentBg));
        morePopup.setOutsideTouchable(true);
        morePopup.setFocusable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                morePopup.dismiss();
            }
        });
        view.findViewById(R.id.shareLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                morePopup.dismiss();
                showShareDialog();
            }
        });
        view.findViewById(R.id.saveLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                morePopup.dismiss();
                loadLocalImage(viewPager.getCurrentItem());
            }
        });
        // Drops the popup from moreImg, shifted up 10 pixels.
        morePopup.showAsDropDown(moreImg, 0, -10);
    }

    /**
     * One handler for the avatar, close, more, comment input and original-image views bound
     * through ButterKnife.
     */
    @Override
    @OnClick({R.id.headImg, R.id.closeImg, R.id.moreImg, R.id.inputLayout, R.id.action_origin})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.headImg: {
                // Opens the author's zone page on the HTTPS API host for userId in fullscreen.
                String url = AppUtils.getHttpsApiHost(this) + "/zone/my_zone?uid=" + userId;
                NoticeHelper.openPage(url, "fullscreen", 0, null, null, 0, 0);
                break;
            }
            case R.id.closeImg: {
                onBackPressed();
                break;
            }
            case R.id.moreImg: {
                showMorePopup();
                break;
            }
            case R.id.inputLayout: {
                openComment();
                break;
            }
            case R.id.action_origin:
                loadOriginalImage();
                break;
            default:
                break;
        }
    }

    /**
     * Requires login before opening the comment screen for this post.
     */
    private void openComment() {
        if (!AppUtils.checkLogin(this)) {
            return;
        }
        PhotoCommentActivity.start(PhotoViewPlusActivity.this, objectId, commentObjType, postUrl);
    }

    /**
     * Called when a page becomes visible; shows the original-image button only when a distinct
     * original URL exists, it is not cached yet and the controls are showing.
     */
    @Override
    protected void onImageShown(int position) {
        String url = largePicUrls[position];
        String originalUrl = originalPicUrls[position];
        // For example, an original URL equal to the large URL, or one whose cache file already
        // exists, hides the button since loading it would change nothing.
        boolean visible = !TextUtils.isEmpty(originalUrl) && !originalUrl.equals(url) && !FileUtils.getCacheFile(this, originalUrl).exists() && controlsVisible;
        actionOriginView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Once the original image has loaded the button has no further use, so it is hidden.
     */
    @Override
    protected void onImageLoaded() {
        actionOriginView.setVisibility(View.GONE);
    }
}
