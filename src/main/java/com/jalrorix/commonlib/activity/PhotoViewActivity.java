/*
 * Shows a pager of large images with a page counter and, on long press, a dialog of actions for
 * the current image: save, view original, share and open a decoded QR code. As the base class
 * reports each image file ready, a background decode fills the per-page QR flag and content
 * arrays. buildMenuItems reads those arrays to decide which labels appear, and the dialog's click
 * handler switches on the same labels. The share option is read once from the intent and kept
 * across recreation through saved state.
 */
package com.jalrorix.commonlib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalrorix.commonlib.R;
import com.jalrorix.tools.NoticeHelper;
import com.jalrorix.tools.QrCodeDecoder;
import com.jalrorix.util.FileUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;

public class PhotoViewActivity extends BasePhotoViewActivity {

    /**
     * Whether the Share item is offered; defaults to true when neither the intent nor saved state
     * sets it.
     */
    private boolean showShare;
    private TextView pageNumberView;
    /**
     * Per-page arrays sized to largePicUrls in onCreate: qrFlags[i] becomes true only once a
     * nonblank QR text is stored in qrContents[i].
     */
    private boolean[] qrFlags;
    private String[] qrContents;

    /**
     * Backed by menuItems, so rebuilding that list and calling notifyDataSetChanged updates the
     * dialog contents.
     */
    protected ArrayAdapter<String> adapter;
    List<String> menuItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return; // no images: the base class is closing the screen

        Intent intent = getIntent();
        // Saved state wins over the intent, so a recreated screen keeps the flag it was started
        // with.
        if (savedInstanceState != null) {
            showShare = savedInstanceState.getBoolean("arg_show_share", true);
        } else {
            showShare = intent.getBooleanExtra("arg_show_share", true);
        }

        setContentView(R.layout.activity_photo_view);
        pageNumberView = (TextView) findViewById(R.id.page_number);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        setupViewPager();
        qrFlags = new boolean[largePicUrls.length];
        qrContents = new String[largePicUrls.length];
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, menuItems);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void showPageIndicator(int position) {
        // For example, position 3 with five images shows "3/5"; the position is shown exactly as
        // the base class passes it.
        pageNumberView.setText(position + "/" + largePicUrls.length);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("arg_show_share", showShare);
    }

    @Override
    protected void onPhotoTap() {
        // A single tap on the photo closes the viewer like the back key.
        onBackPressed();
    }

    @Override
    protected boolean onImageLongClick() {
        // The list is rebuilt for the current page on every long press, so QR results that arrived
        // since the last press are picked up.
        buildMenuItems(viewPager.getCurrentItem());
        new AlertDialog.Builder(PhotoViewActivity.this)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(DialogInterface dialog, int which) {
                        // Cases must equal the labels added in buildMenuItems; a label with no
                        // matching case leads to no action.
                        switch (adapter.getItem(which)) {
                            case "保存": {
                                loadLocalImage(viewPager.getCurrentItem());
                                break;
                            }
                            case "查看原图": {
                                loadOriginalImage();
                                break;
                            }
                            case "分享":
                                showShareImage(getImageFile(viewPager.getCurrentItem()));
                                break;
                            case "识别二维码":
                                final String qrContent = qrContents[viewPager.getCurrentItem()];
                                // HttpUrl.parse yields null for anything that is not an http or
                                // https URL, which splits the QR text into three cases below.
                                HttpUrl httpUrl = HttpUrl.parse(qrContent);
                                // Only the app's own domain and its subdomains open without a warning
                                if (httpUrl != null && (httpUrl.host().equals("sample-app.example")
                                        || httpUrl.host().endsWith(".sample-app.example"))) {
                                    // A host of m.sample-app.example passes the suffix check,
                                    // while xsample-app.example does not because the leading dot
                                    // is required.
                                    NoticeHelper.openUrl(qrContent);
                                } else if (httpUrl != null) {
                                    // Any other web address is opened with ACTION_VIEW only when
                                    // the confirmation dialog emits true.
                                    showDialog("该地址 " + qrContent + " 不是示例应用的地址，如果打开会存在一定的风险。" +
                                            "您确定要打开这个地址吗？", "确定", "取消", true)
                                            .subscribe(new Consumer<Boolean>() {
                                                @Override
                                                public void accept(Boolean aBoolean) throws Exception {
                                                    if (aBoolean) {
                                                        Intent intent = new Intent();
                                                        intent.setAction(Intent.ACTION_VIEW);
                                                        Uri uri = Uri.parse(qrContent);
                                                        intent.setData(uri);
                                                        startActivity(intent);
                                                    }
                                                }
                                            });
                                } else {
                                    // Text that is not a web address is only displayed, never
                                    // opened.
                                    showTipsDialog("二维码内容", qrContent);
                                }
                        }
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                })
                .show();
        // Returning true consumes the long click.
        return true;
    }

    @Override
    protected void onImageFileReady(File file, final int index) {
        // Decode a QR code from the image file in the background
        Flowable.just(file.getAbsolutePath())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(@NonNull String s) throws Exception {
                        // Runs on an io thread; if the decoder returns null, RxJava 2 treats it as
                        // an error, which goes to the error consumer below.
                        return QrCodeDecoder.decode(s);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // Blank or whitespace-only results leave the page unflagged, so the QR
                        // item appears only for real content; index is the page the base class
                        // passed in.
                        if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(s.trim())) {
                            qrFlags[index] = true;
                            qrContents[index] = s;
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Supplying an error consumer keeps a failed decode from surfacing as an
                    // unhandled RxJava error.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Decoding failed: the flag stays false and the QR item stays hidden.
                    }
                });
    }

    /**
     * Item order is Save, optional View Original, optional Share, optional QR. Labels must match
     * the switch in onImageLongClick.
     */
    protected void buildMenuItems(int position) {
        menuItems.clear();
        menuItems.add("保存");
        String url = largePicUrls[position];
        String originUrl = originalPicUrls[position];
        // View Original appears only when the original URL is set, differs from the large URL and
        // is not cached yet; e.g. identical URLs leave just Save, plus Share and QR when enabled.
        boolean showOriginal = !TextUtils.isEmpty(originUrl) && !originUrl.equals(url)
                && !FileUtils.getCacheFile(this, originUrl).exists();
        if (showOriginal) {
            menuItems.add("查看原图");
        }
        if (showShare) {
            menuItems.add("分享");
        }
        if (qrFlags[position]) {
            menuItems.add("识别二维码");
        }
        // Only a rebuild for the page on screen refreshes the adapter, since the dialog always
        // shows the current page.
        if (position == viewPager.getCurrentItem()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onImageLoaded() {
        // Removing a label that is absent has no effect, so this is fine when View Original was
        // never added.
        menuItems.remove("查看原图");
        adapter.notifyDataSetChanged();
    }
}
