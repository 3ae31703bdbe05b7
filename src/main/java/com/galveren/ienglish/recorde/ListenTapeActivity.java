/*
 * Shows a book's audio units in a sticky-header list and plays them one at a time through the
 * shared player from MediaPlayerHelp, with single-unit loop, an A–B range repeat, previous/next
 * buttons and a seek bar. On create it reads the book id, an optional module name and a
 * serializable extra from the intent, then loads the unit list from a saved tapes.xml or from
 * online metadata and builds the adapter from unitList plus the parallel selectedStates and
 * playingStates lists. Playing goes through playTrack, which checks hasAuth, picks a local encoded
 * file or requests an online URL, and hands the path to preparePlayer. The completion listener
 * then picks the next index from loopEnabled, abModeActive and pointA/pointB, while a Timer posts
 * to progressHandler every 100 ms to refresh the time text and seek bar. Local broadcasts and SDK
 * listener callbacks can stop playback and close the page through exitPage.
 */
package com.galveren.ienglish.recorde;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.iss.access.exception.HttpException;
import com.iss.access.http.callback.RequestCallBack;
import com.iss.access.http.ResponseInfo;
import com.galveren.flippedjxb.activity.DownloadByModuleActivity;
import com.galveren.flippedjxb.dialog.AlertDialog;
import com.galveren.flippedjxb.dialog.DownloadDialog;
import com.galveren.flippedjxb.dialog.DownloadDialog.OnDownloadListener;
import com.galveren.flippedjxb.sdk.FlippedJxbRecord;
import com.galveren.flippedjxb.sdk.Help.MediaPlayerHelp;
import com.galveren.flippedjxb.sdk.Listener.PhoneAuthListener;
import com.galveren.flippedjxb.sdk.Listener.PhoneBingListener;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.data.PayState;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.utils.ACache;
import com.galveren.flippedjxb.utils.FileUtil;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.flippedjxb.utils.NetUtils;
import com.galveren.flippedjxb.utils.SDKAppManager;
import com.galveren.flippedjxb.utils.TimeUtils;
import com.galveren.ienglish.recorde.bean.UnitItem;
import com.galveren.ienglish.recorde.parser.UnitParser;
import com.galveren.ienglish.video.StudyRecorder;
import com.galveren.ienglish.recorde.util.ErrorLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * 听磁带主页
 */
public class ListenTapeActivity extends Activity implements OnClickListener, OnItemClickListener,
		OnSeekBarChangeListener, PhoneAuthListener, PhoneBingListener, SystemListener {
	/**
	 * Recorder started with "audio" in onCreate and stopped in onDestroy, so its lifetime matches
	 * the activity's.
	 */
	private StudyRecorder audioManager;
	private String bookId;
	private String moduleName;
	private TextView totalTimeView, currentTimeView, updateView;
	private SeekBar seekBar;
	private ImageView cycleButton, nextButton, playButton, prevButton, abView, bannerView;
	private LinearLayout bottomLayout;
	private StickyListHeadersListView listView;
	private ArrayList<UnitItem> unitList;
	private TimerTask progressTask;

	private boolean isDragging = false;
	private MediaPlayer mediaPlayer;
	private Timer progressTimer;
	/**
	 * currentIndex is the unit being played and drives previous/next and completion; selectedIndex
	 * is the last list row clicked and is also the unit whose banner showUnits loads first (0
	 * until a click).
	 */
	private int currentIndex, selectedIndex;
	private boolean loopEnabled = false;
	private boolean abModeActive = false;
	/**
	 * True from pressing the AB button until the second point is chosen; abModeActive becomes true
	 * only once both points are set, and the two are never true together after selectForAb
	 * finishes.
	 */
	private boolean pickingPointA = false;
	/**
	 * Integer so that null marks an unset point; after a complete A–B choice pointA is always the
	 * lower index and pointB the higher.
	 */
	private Integer pointA, pointB;
	private AlertDialog alertDialog;
	/**
	 * One entry per unit, handed to the adapter: null for an unmarked row, true at the A point and
	 * false at the B point.
	 */
	private List<Boolean> selectedStates = new ArrayList<Boolean>();
	/**
	 * One entry per unit; highlightTrack leaves true only at the index being played.
	 */
	private List<Boolean> playingStates = new ArrayList<Boolean>();
	private Serializable serialData;
	private AnimationSet slideAnimation;
	private ProgressDialog loadingDialog;
	private boolean waitingAuth;
	private boolean hasAuth;
	private com.iss.access.BitmapLoader imageLoader;
	private String tcdCachePath;
	/**
	 * Static handle to the live page; onDestroy clears it only if it still points to this
	 * instance, so a newer instance is not wiped by an older one finishing.
	 */
	public static ListenTapeActivity instance = null;
	private UnitListAdapter listAdapter;
	/**
	 * Tells checkAuthThen what to do once an authorization check comes back positive.
	 */
	public enum TapeAction {
		DOWNLOAD, OPEN_TAPE, OPEN_DOWNLOAD, OPEN_UPDATE
	};

	/**
	 * Replaced wholesale by onUseModuleString.
	 */
	private HashMap<String, String> moduleStrings = new HashMap<String, String>();
	/**
	 * Stores the online URL prefix under the book id so banners and the saved unit list can be
	 * used when the network type is 0.
	 */
	private ACache cache = null;
	/**
	 * Static, so once the user agrees to play on network type 2 the prompt is skipped for every
	 * later play, in this and later instances, while the process lives.
	 */
	private static boolean mobileDataAllowed = false;
	/**
	 * Blocks new dialogs after onDestroy; onResume sets it back to false.
	 */
	private boolean isDestroyed;

	/**
	 * Set only when the user pauses with the play button; onResume resumes playback only while it
	 * is false.
	 */
	private boolean isPaused = false;

	/**
	 * Listens for the local system-message broadcast; a missing "code" extra counts as 8002, and
	 * codes other than 8001, 9001 and 8002 leave msg empty so nothing is shown.
	 */
	private BroadcastReceiver systemReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.galveren.flippedjxb.SYSTEM_MESSAGE")) {
				if (isFinishing()) {
					return;
				}
				int what = intent.getIntExtra("code", 8002);
				String msg = "";
				// Any open dialog is dismissed before the code is checked, so even an unhandled
				// code closes it.
				if (null != alertDialog && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
				switch (what) {
				case 8001:
					msg = "你的账号已在别的设备登录，如不是你本人操作，请更改密码！";
					break;
				case 9001:
					msg = getResources().getString(R.string.app_lost);
					break;
				case 8002:
					msg = "服务器繁忙，请返回重试";
					break;
				}
				if (!TextUtils.isEmpty(msg)) {
					// Progress updates, playback and timers are stopped first so nothing keeps
					// running behind the blocking dialog.
					if (progressHandler != null) {
						progressHandler.removeCallbacksAndMessages(null);
					}
					stopPlayback();
					cancelTimers();
					// The dialog cannot be cancelled; its only button calls exitPage(true), which
					// closes without the download warning.
					alertDialog = new AlertDialog(ListenTapeActivity.this).builder().setMsg(msg).setCancelable(false)
							.setPositiveButton("确定", new OnClickListener() {
								@Override
								public void onClick(View v) {
									exitPage(true);
								}
							});
					alertDialog.show();
				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ienglish_tape);
		// Registered with SDKAppManager so the app-wide manager can track this page alongside the
		// others.
		instance = this;
		SDKAppManager.getManager().addActivity(this);
		cache = ACache.get(this);
		this.audioManager = new StudyRecorder(this,
				SDKClient.getService(FlippedApi.class).getUser(this).getUserID());
		this.audioManager.start("audio");
		// Must run before tcdCachePath is built, since that path and every later file path need
		// bookId.
		readIntent();
		bannerView = (ImageView) findViewById(R.id.ivBanner);
		ViewGroup.LayoutParams params = bannerView.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// Banner keeps a 720:400 ratio to the screen width; for example a 1080 px wide screen
		// gives 1080 * 400 / 720 = 600 px height.
		params.height = FlippedjxbUtils.getScreenWidth(this) * 400 / 720;
		bannerView.setLayoutParams(params);
		cycleButton = (ImageView) findViewById(R.id.ivPlayCircle);
		nextButton = (ImageView) findViewById(R.id.ivPlayNext);
		playButton = (ImageView) findViewById(R.id.ivPlay);
		prevButton = (ImageView) findViewById(R.id.ivPlayBack);
		abView = (ImageView) findViewById(R.id.ivAb);
		totalTimeView = (TextView) findViewById(R.id.tvTapeTotalTime);
		currentTimeView = (TextView) findViewById(R.id.tvTapeRightTime);
		seekBar = (SeekBar) findViewById(R.id.sbTape);
		listView = (StickyListHeadersListView) findViewById(R.id.sgvContent);
		listView.setAreHeadersSticky(false);
		bottomLayout = (LinearLayout) findViewById(R.id.llBottom);
		bottomLayout.setVisibility(View.GONE);
		abView.setOnClickListener(this);
		playButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		cycleButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		seekBar.setOnSeekBarChangeListener(this);
		findViewById(R.id.tvDownload).setOnClickListener(this);
		updateView = (TextView) findViewById(R.id.tvUpdate);
		updateView.setOnClickListener(this);
		updateView.setVisibility(View.INVISIBLE);
		findViewById(R.id.llLeft).setOnClickListener(this);
		initAnimation();
		// imageLoader is created here, before loadResources, because showUnits calls loadBanner
		// which uses it.
		tcdCachePath = SDKClient.getService(FlippedApi.class).getSavePath() + "data_cache" + File.separator
				+ toBaseBookId(bookId) + File.separator + "tcd" + File.separator;
		imageLoader = new com.iss.access.BitmapLoader(this, tcdCachePath);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galveren.flippedjxb.SYSTEM_MESSAGE");
		LocalBroadcastManager.getInstance(this).registerReceiver(systemReceiver, intentFilter);
		// Starts the loading spinner and the unit list load; registerSystemListener then asks the
		// SDK for system data, whose answers arrive in onMessage and may set hasAuth.
		loadResources();
		registerSystemListener();
	}

	private void initAnimation() {
		// Slide-in used when the bottom player bar first appears: it moves from one full height of
		// the bar below to its place in 500 ms, and fill-after keeps the end position.
		slideAnimation = new AnimationSet(true);
		TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		slideAnimation.addAnimation(translate);
		slideAnimation.setFillAfter(true);
		slideAnimation.setDuration(500);
	}

	private void showUnits() {
		// Closes the spinner opened by loadResources, so loadingDialog must have been created
		// before this is reached.
		loadingDialog.dismiss();
		// An empty unit list means there is nothing to play; the user can fetch the metadata now
		// or leave the page.
		if (unitList.size() == 0) {
			if (isDestroyed) {
				return;
			}
			if (null != alertDialog && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			alertDialog = new AlertDialog(this).builder().setMsg("当前目录资源未下载，需要立即下载").setCancelable(false)
					.setPositiveButton("立即下载", new OnClickListener() {
						@Override
						public void onClick(View v) {
							downloadResources();
						}
					}).setNegativeButton("取消", new OnClickListener() {

						@Override
						public void onClick(View v) {
							exitPage(true);
						}
					});
			alertDialog.show();
		} else {
			// With a non-empty list, the banner of selectedIndex is shown, both state lists are
			// rebuilt to unitList's size, and a new adapter replaces any older one.
			loadBanner(unitList.get(selectedIndex).getModuleName());
			resetSelection();
			resetPlayingStates();
			listAdapter = new UnitListAdapter(this, unitList, selectedStates, playingStates, bookId);
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(this);
			// When the intent named a module, the list jumps to its first matching row and shows
			// its banner; no match leaves the list at the top.
			if (!TextUtils.isEmpty(moduleName)) {
				for (int i = 0; i < unitList.size(); i++) {
					if (unitList.get(i).getModuleName().equals(moduleName)) {
						final int index = i;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								listView.setSelection(index);
								loadBanner(moduleName);
							}
						});
						break;
					}
				}
			}
		}
	}
	
	private void scrollTo(final int index){
		// setSelection jumps the row into view and smoothScrollToPosition then settles it with
		// animation; runOnUiThread keeps both on the main thread whichever thread calls this.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				listView.setSelection(index);	
				listView.smoothScrollToPosition(index);			
			}
		});
	}

	// 加载中对话框
	private void showLoading(String msg) {
		// Any spinner still showing is dismissed before a new one replaces the field, so only one
		// is visible; the user may cancel it with back.
		if (!isDestroyed && loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = new ProgressDialog(this, R.style.my_dialog);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage(msg);
		loadingDialog.setCancelable(true);
		loadingDialog.show();
	}

	public void loadBanner(String module) {
		// A local thumbnail sits in the book directory under the encode32 name of
		// "audio-thumb/<module>.jpg"; when it exists no network is used.
		if (new File(getBookDir() + SDKClient.getService(FlippedApi.class).encode32("audio-thumb/" + module + ".jpg"))
				.exists()) {
			imageLoader.display(bannerView, getBookDir()
					+ SDKClient.getService(FlippedApi.class).encode32("audio-thumb/" + module + ".jpg"));
		} else {
			// On network type 0 the prefix is reloaded from the cache; otherwise the field as last
			// set by loadResources or downloadResources is used.
			if (NetUtils.getNetWorkType(this) == 0) {
				urlPrefix = cache.getAsString(bookId);
			}
			// Without any prefix the metadata is fetched again, which stores a prefix for later
			// calls.
			if (TextUtils.isEmpty(urlPrefix)) {
				downloadResources();
			} else {
				// Builds prefix + "/thumb/" + module with spaces as %20 + ".jpg" + a TimeUtils
				// suffix; for example "MODULE 2" becomes prefix/thumb/MODULE%202.jpg followed by
				// that suffix.
				imageLoader.display(
						bannerView,
						urlPrefix
								+ "/thumb/"
								+ module.replace(" ", "%20") + ".jpg"
								+ TimeUtils.getPicOnlineURL_CurrentTime_yyyyMMdd());
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the rows so they reflect any change made while the page was hidden.
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
		isDestroyed = false;
		// Study time is recorded only for users with a non-empty third-party id; onPause ends the
		// same record.
		if (!TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(this).getThirdID())) {
			FlippedJxbRecord.onResume(this, SDKClient.getService(FlippedApi.class).getUser(ListenTapeActivity.this).getUserID(),
					FlippedJxbRecord.ACTION.VOICE, bookId);
		}
		// Resumes only a player that has moved past 0 ms and that the user did not pause; the
		// catch also covers mediaPlayer still being null before any unit was played.
		try {
			if (mediaPlayer.getCurrentPosition() > 0 && !isPaused) {
				playButton.setImageResource(R.drawable.ienglish_btn_tapepause);
				MediaPlayerHelp.play();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showAlert(String msg) {
		// Shows a one-button alert whose OK closes the page; nothing is shown once the page is
		// destroyed.
		if (isDestroyed) {
			return;
		}
		if (null != alertDialog && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = new AlertDialog(this).builder().setMsg(msg).setCancelable(false)
				.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						exitPage(true);
					}
				});
		alertDialog.show();
	}
	
	private void showMessage(String msg) {
		// Same as showAlert except OK only dismisses the dialog and the page stays open.
		if (isDestroyed) {
			return;
		}
		if (null != alertDialog && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		alertDialog = new AlertDialog(this).builder().setMsg(msg).setCancelable(false)
				.setPositiveButton("确定", new OnClickListener() {
					@Override
					public void onClick(View v) {
						
					}
				});
		alertDialog.show();
	}

	// 加载本地或网络资源
	private void loadResources() {
		// Three sources are tried in order: if the first unit is downloaded the saved tapes.xml is
		// parsed; else if tapes.xml exists and a prefix is cached both are reused; else the
		// metadata is fetched online.
		showLoading("资源加载中...");
		if (SDKClient.getService(FlippedApi.class).isModuleDownloaded(ListenTapeActivity.this, bookId, "MODULE 1 - Unit 1")) {
			unitList = UnitParser.parse(FileUtil.readFile(getTapesXmlPath()));
			showUnits();
		} else if (new File(getTapesXmlPath()).exists() && !TextUtils.isEmpty(cache.getAsString(bookId))) {
			urlPrefix = cache.getAsString(bookId);
			unitList = UnitParser.parse(FileUtil.readFile(getTapesXmlPath()));
			showUnits();
		} else {
			downloadResources();
		}
	}

	private void downloadResources() {
		// Network type 0 skips the request and shows the timeout alert, which closes the page.
		if (NetUtils.getNetWorkType(this) != 0) {
			SDKClient.getService(FlippedApi.class).getOnlineMeta("audio", toBaseBookId(bookId),
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> response) {
							try {
								// The response JSON carries the unit list text in "data" and the
								// online base in "url_prefix"; the prefix is cached per book and
								// the list is written to tapes.xml so later opens can load without
								// the network.
								JSONObject object = new JSONObject(response.result);
								String strData = object.getString("data");
								urlPrefix = object.getString("url_prefix");
								cache.put(bookId, urlPrefix);
								saveTapesXml(strData);
								unitList = UnitParser.parse(strData);
								showUnits();
							} catch (JSONException e) {
								// A response without those keys closes the page through the alert,
								// as does any request failure below.
								showAlert("服务器未知异常!");
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							showAlert(msg);
						}
					});
		} else {
			showAlert(getResources().getString(R.string.timeout));
		}
	}

	private void readIntent() {
		bookId = getIntent().getStringExtra("bookID");
		moduleName = getIntent().getStringExtra("moduleName");
		serialData = getIntent().getSerializableExtra("ser");
	}

	private String toBaseBookId(String bookId) {
		// Removes every "_B" so both book ids share one set of paths and metadata, for example
		// "123_B" becomes "123".
		return bookId.replace("_B", "");
	}

	private void resetSelection() {
		// Fills one null per unit, so every row starts unmarked and set(index) calls in
		// selectForAb stay in range.
		selectedStates.clear();
		for (int i = 0; i < unitList.size(); i++) {
			selectedStates.add(null);
		}
	}

	private void resetPlayingStates() {
		playingStates.clear();
		for (int i = 0; i < unitList.size(); i++) {
			playingStates.add(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Teardown order: pending progress messages, playback, timers and the recorder are stopped
		// before the SDK is told the page finished.
		if (progressHandler != null) {
			progressHandler.removeCallbacksAndMessages(null);
		}
		stopPlayback();
		cancelTimers();
		audioManager.stop();
		isDestroyed = true;
		if (instance == this) {
			instance = null;
		}
		SDKClient.getService(FlippedApi.class).sendActivityFinish(this, bookId, serialData);
		if (systemReceiver != null) {
			try {
				// Unregister errors are ignored and the field is nulled either way, so a second
				// pass does not try again.
				LocalBroadcastManager.getInstance(this).unregisterReceiver(systemReceiver);
			} catch (Exception e) {

			} finally {
				systemReceiver = null;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(this).getThirdID())) {
			FlippedJxbRecord.onPause(this, SDKClient.getService(FlippedApi.class).getUser(ListenTapeActivity.this).getUserID(),
					FlippedJxbRecord.ACTION.VOICE, bookId);
		}
	}

	public void stopPlayback() {
		try {
			// Stops the shared player and shows the play icon; errors, such as a missing view, are
			// only logged.
			MediaPlayerHelp.stop();
			playButton.setImageResource(R.drawable.ienglish_btn_tapeplay);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cancelTimers() {
		// Cancels the progress timer and task and nulls them, so later calls are no-ops and
		// preparePlayer can create fresh ones.
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		if (progressTask != null) {
			progressTask.cancel();
			progressTask = null;
		}
	}

	// 按钮事件
	@Override
	public void onClick(View v) {
		// AB button: turning AB on or off always switches loop off, since the two modes exclude
		// each other; pressing it while picking or active turns AB off, otherwise it starts
		// picking point A.
		if (v.getId() == R.id.ivAb) {
			if (loopEnabled) {
				loopEnabled = false;
				FlippedjxbUtils.showToast(this, "循环已关闭", 0);
				updateCycleIcon(false);
			}
			if (pickingPointA) {
				pickingPointA = false;
				FlippedjxbUtils.showToast(this, "AB模式已关闭", 0);
				updateAbIcon(false);
			} else if (abModeActive) {
				pickingPointA = false;
				FlippedjxbUtils.showToast(this, "AB模式已关闭", 0);
				updateAbIcon(false);
			} else {
				pickingPointA = true;
				FlippedjxbUtils.showToast(this, "请选择A点", 0);
				updateAbIcon(true);
			}
			// Whatever branch ran, the points and row marks are cleared, so picking always starts
			// from scratch.
			abModeActive = false;
			pointA = null;
			pointB = null;
			resetSelection();
			listAdapter.notifyDataSetChanged();
		} else if (v.getId() == R.id.ivPlay) {
			// Pressing play while point A is still being picked cancels the pick.
			if (pickingPointA) {
				pointA = null;
				pointB = null;
				resetSelection();
				listAdapter.notifyDataSetChanged();
				pickingPointA = false;
				abModeActive = false;
				FlippedjxbUtils.showToast(this, "AB模式已关闭", 0);
				updateAbIcon(false);
			}
			// Toggles the current player; before any unit has been prepared mediaPlayer is null
			// and the button does nothing.
			if (mediaPlayer != null) {
				if (!mediaPlayer.isPlaying()) {
					isPaused = false;
					playButton.setImageResource(R.drawable.ienglish_btn_tapepause);
					MediaPlayerHelp.play();
				} else {
					isPaused = true;
					playButton.setImageResource(R.drawable.ienglish_btn_tapeplay);
					mediaPlayer.pause();
				}
			}
		} else if (v.getId() == R.id.ivPlayBack) {
			if (pickingPointA) {
				pointA = null;
				pointB = null;
				resetSelection();
				listAdapter.notifyDataSetChanged();
				pickingPointA = false;
				abModeActive = false;
				FlippedjxbUtils.showToast(this, "AB模式已关闭", 0);
				updateAbIcon(false);
			}
			// In AB mode stepping back from A wraps to B; outside AB mode index 0 wraps to the
			// last unit, for example 0 becomes 4 when there are 5 units.
			if (abModeActive) {
				if (currentIndex == pointA) {
					currentIndex = pointB;
				} else {
					currentIndex = currentIndex - 1;
				}
			} else {
				currentIndex = currentIndex == 0 ? unitList.size() - 1 : currentIndex - 1;
			}
			playTrack(currentIndex);
		} else if (v.getId() == R.id.ivPlayCircle) {
			// Loop and AB exclude each other, so switching loop on or off first ends any AB state.
			if (abModeActive || pickingPointA) {
				pointA = null;
				pointB = null;
				resetSelection();
				listAdapter.notifyDataSetChanged();
				pickingPointA = false;
				abModeActive = false;
				FlippedjxbUtils.showToast(this, "AB模式已关闭", 0);
				updateAbIcon(false);
			}
			loopEnabled = !loopEnabled;
			FlippedjxbUtils.showToast(this, "循环已" + (loopEnabled ? "开启" : "关闭"), 0);
			updateCycleIcon(loopEnabled);
		} else if (v.getId() == R.id.ivPlayNext) {
			if (pickingPointA) {
				pointA = null;
				pointB = null;
				resetSelection();
				listAdapter.notifyDataSetChanged();
				pickingPointA = false;
				abModeActive = false;
				FlippedjxbUtils.showToast(this, "AB模式已关闭", 0);
				updateAbIcon(false);
			}
			// In AB mode stepping past B wraps to A; outside AB mode the last unit wraps to 0.
			if (abModeActive) {
				if (currentIndex == pointB) {
					currentIndex = pointA;
				} else {
					currentIndex = currentIndex + 1;
				}
			} else {
				currentIndex = currentIndex == unitList.size() - 1 ? 0 : currentIndex + 1;
			}
			playTrack(currentIndex);
		} else if (v.getId() == R.id.llLeft) {
			exitPage(false);
		} else if (v.getId() == R.id.tvDownload) {
			// Download and update need a network type other than 0 and an authorized book; without
			// auth the action is replayed by checkAuthThen after a positive check.
			if (NetUtils.getNetWorkType(this) == 0) {
				showMessage(getResources().getString(R.string.timeout));
				return;
			}
			if (hasAuth)
			{
				openDownloadActivity("downloadByBook", "听磁带下载");
			}
			else
			{
				checkAuthThen(TapeAction.OPEN_DOWNLOAD, null);
			}
		} else if (v.getId() == R.id.tvUpdate) {
			if (NetUtils.getNetWorkType(this) == 0) {
				showMessage(getResources().getString(R.string.timeout));
				return;
			}
			if (hasAuth)
			{
				openDownloadActivity("downloadByUpdate", "听磁带更新");
			}
			else
			{
				checkAuthThen(TapeAction.OPEN_UPDATE, null);
			}
		}
	}

	private void openDownloadActivity(String action, String title) {
		Intent intent = new Intent(this, DownloadByModuleActivity.class);
		intent.putExtra("action", action);
		intent.putExtra("title", title);
		intent.putExtra("bookID", bookId);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// First row click reveals the bottom player bar: it is offset by its own height and slid
		// in with slideAnimation, and later clicks skip this because it is then visible.
		if (bottomLayout.getVisibility() == View.GONE) {
			bottomLayout.offsetTopAndBottom(-bottomLayout.getHeight());
			bottomLayout.startAnimation(slideAnimation);
			bottomLayout.setVisibility(View.VISIBLE);
		}
		if (FlippedjxbUtils.isFastDoubleClick()) {
			// 忽略快速重复点击
		} else {
			isPaused = false;
			selectedIndex = position;
			// The unit named "MODULE 1 - Unit 1" plays without authorization; any other unit needs
			// hasAuth or goes through checkAuthThen, which calls selectForAb once the book is
			// authorized.
			if (unitList.get(position).getModuleName().equals("MODULE 1 - Unit 1")) {
				selectForAb();
			} else if (!hasAuth) {
				checkAuthThen(TapeAction.OPEN_TAPE, null);
			} else {
				selectForAb();
			}
		}
	}

	private void selectForAb() {
		// While picking, the first click sets A; a second click on A waits for B; a lower row
		// swaps so it becomes A, e.g. A=2 then click 0 gives A=0, B=2; a higher row becomes B; in
		// both latter cases playback starts at A.
		if (pickingPointA) {
			if (pointA == null) {
				pointA = selectedIndex;
				FlippedjxbUtils.showToast(this, "请选择B点", 0);
				selectedStates.set(selectedIndex, true);
				abModeActive = false;
			} else {
				if (selectedIndex == pointA) {
					FlippedjxbUtils.showToast(this, "请选择B点", 0);
					abModeActive = false;
				} else if (selectedIndex < pointA) {
					pointB = pointA;
					pointA = selectedIndex;
					selectedStates.set(pointA, true);
					selectedStates.set(pointB, false);
					pickingPointA = false;
					abModeActive = true;
					currentIndex = pointA;
					playTrack(pointA);
				} else {
					pointB = selectedIndex;
					selectedStates.set(pointB, false);
					pickingPointA = false;
					abModeActive = true;
					currentIndex = pointA;
					playTrack(pointA);
				}
			}
			listAdapter.setSelectedStates(selectedStates);
			listAdapter.notifyDataSetChanged();
		} else {
			// Outside picking, a click ends any active A–B range and plays the clicked unit.
			if (abModeActive) {
				pointA = null;
				pointB = null;
				resetSelection();
				abModeActive = false;
				listAdapter.notifyDataSetChanged();
				FlippedjxbUtils.showToast(this, "AB模式已关闭", 0);
				updateAbIcon(false);
			}
			currentIndex = selectedIndex;
			playTrack(selectedIndex);
		}
	}

	// 播放单元
	private void playTrack(final int index) {
		// The banner follows the requested unit even when playback is then refused for lack of a
		// purchase.
		loadBanner(unitList.get(index).getModuleName());
		// 书本未购买，非第一单元
		if (!hasAuth) {
			if (!unitList.get(index).getModuleName().equals("MODULE 1 - Unit 1")) {
				showBuyDialog();
				return;
			} else {
				// 第一单元无需购买
				String path = getUnitDir(unitList.get(index).getModuleName()) + SDKClient.getService(FlippedApi.class).encode32(
						"data/" + unitList.get(index).getFolderName() + "/audio/" + unitList.get(index).getAudioName());
				if (new File(path).exists()) {
					preparePlayer(path);
					highlightTrack(index);
				} else {
					if (NetUtils.getNetWorkType(this) != 0) {
						SDKClient.getService(FlippedApi.class).getOnlineUrl("audio",
								toBaseBookId(bookId), "data/" + unitList.get(index).getModuleName()
										+ "/audio/" + unitList.get(index).getAudioName(),
								new RequestCallBack<String>() {
									@Override
									public void onSuccess(ResponseInfo<String> response) {
										try {
											JSONObject object = new JSONObject(
													response.result);
											final String url = object.getString("url");
											// On network type 2, until the user has agreed once, a
											// prompt asks before playing; continuing sets the
											// static mobileDataAllowed, cancelling stops the
											// player.
											if (NetUtils.getNetWorkType(ListenTapeActivity.this) == 2
													&& !mobileDataAllowed) {
												alertDialog = new AlertDialog(ListenTapeActivity.this).builder()
														.setMsg("当前正在使用流量播放，是否继续学习？").setCancelable(false).setPositiveButton("继续", new OnClickListener() {

															@Override
															public void onClick(View v) {
																mobileDataAllowed = true;
																preparePlayer(url);
																highlightTrack(index);
															}
														}).setNegativeButton("取消", new OnClickListener() {

															@Override
															public void onClick(View v) {
																stopPlayback();
															}
														});
												alertDialog.show();
											} else {
												// The network is checked again because it may have
												// changed while waiting for the reply.
												if (NetUtils.getNetWorkType(ListenTapeActivity.this) == 0) {
													showMessage(getResources().getString(R.string.timeout));
												} else {													
													preparePlayer(url);
													highlightTrack(index);
												}
											}
										} catch (JSONException e) {

										}
									}

									@Override
									public void onFailure(HttpException error, String msg) {
										// A failed URL request is only logged, so the previous
										// unit stays highlighted and nothing plays.
										ErrorLogger.log(msg + "===" + error.getExceptionCode());
									}
								});
					} else {
						showMessage(getResources().getString(R.string.timeout));
					}
				}
			}
		}else
		{
			// 已购买
			String path = getUnitDir(unitList.get(index).getModuleName()) + SDKClient.getService(FlippedApi.class).encode32(
					"data/" + unitList.get(index).getFolderName() + "/audio/" + unitList.get(index).getAudioName());
			if (new File(path).exists()) {
				preparePlayer(path);
				highlightTrack(index);
			} else {
				if (NetUtils.getNetWorkType(this) != 0) {
					SDKClient.getService(FlippedApi.class).getOnlineUrl("audio",
							toBaseBookId(bookId), "data/" + unitList.get(index).getModuleName()
									+ "/audio/" + unitList.get(index).getAudioName(),
							new RequestCallBack<String>() {
								@Override
								public void onSuccess(ResponseInfo<String> response) {
									try {
										JSONObject object = new JSONObject(
												response.result);
										final String url = object.getString("url");
										if (NetUtils.getNetWorkType(ListenTapeActivity.this) == 2
												&& !mobileDataAllowed) {
											alertDialog = new AlertDialog(ListenTapeActivity.this).builder()
													.setMsg("当前正在使用流量播放，是否继续学习？").setCancelable(false).setPositiveButton("继续", new OnClickListener() {

														@Override
														public void onClick(View v) {
															mobileDataAllowed = true;
															preparePlayer(url);
															highlightTrack(index);
														}
													}).setNegativeButton("取消", new OnClickListener() {

														@Override
														public void onClick(View v) {
															stopPlayback();
														}
													});
											alertDialog.show();
										} else {
											if (NetUtils.getNetWorkType(ListenTapeActivity.this) == 0) {
												showMessage(getResources().getString(R.string.timeout));
											} else {													
												preparePlayer(url);
												highlightTrack(index);
											}
										}
									} catch (JSONException e) {

									}
								}

								@Override
								public void onFailure(HttpException error, String msg) {
									ErrorLogger.log(msg + "===" + error.getExceptionCode());
								}
							});
				} else {
					showMessage(getResources().getString(R.string.timeout));
				}
			}
		}
	}

	private void highlightTrack(int index) {
		// Rebuilds playingStates with true only at index, records that unit's module name and
		// scrolls it into view.
		playingStates.clear();
		for (int i = 0; i < unitList.size(); i++) {
			playingStates.add(i == index ? true : false);
		}
		listAdapter.setPlayingStates(playingStates);
		listAdapter.notifyDataSetChanged();
		moduleName = unitList.get(index).getModuleName();
		scrollTo(index);
	}

	private void preparePlayer(final String path) {
		try {
			// Any earlier playback on the shared player is stopped before it is reused.
			if (mediaPlayer != null) {
				MediaPlayerHelp.stop();
			}
			playButton.setImageResource(R.drawable.ienglish_btn_tapepause);
			try {
				// MediaPlayerHelp supplies one shared player, so the data source and listeners set
				// below replace those of the previous unit.
				mediaPlayer = MediaPlayerHelp.getInstance();
				progressTask = new TimerTask() {
					@Override
					public void run() {
						if (isDragging || isDestroyed) {
							return;
						}
						// 更新进度
						progressHandler.sendEmptyMessage(0);
						try {
							seekBar.setProgress(mediaPlayer.getCurrentPosition());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				// Paths starting with "http" stream from the URL; other paths are opened as a file
				// and passed by descriptor, the stream being closed once setDataSource returns.
				if (path.startsWith("http")) {
					mediaPlayer.setDataSource(this, Uri.parse(path));
					mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
						@Override
						public void onBufferingUpdate(MediaPlayer mp, int percent) {
						}
					});
				} else {
					FileInputStream in = new FileInputStream(path);
					try {
						mediaPlayer.setDataSource(in.getFD());
					} finally {
						in.close();
					}
				}
				mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Starts playback and replaces any progress timer with one that posts
						// message 0 to progressHandler immediately and then every 100 ms; the seek
						// bar range is the duration in ms.
						mp.start();
						if (progressTimer != null) {
							progressTimer.cancel();
						}
						progressTimer = new Timer();
						progressTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								if (isDestroyed) {
									return;
								}
								progressHandler.sendEmptyMessage(0);
							}
						}, 0, 100);
						mp.start();
						seekBar.setMax(mediaPlayer.getDuration());
						totalTimeView.setText(TimeUtils.toTime(mediaPlayer.getDuration()));
					}
				});
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// At the end the player is rewound and paused and the timers stop, then
						// the next index is chosen: loop repeats currentIndex, AB wraps from B to
						// A, otherwise it moves to the next unit and stops after the last one,
						// e.g. with 5 units index 4 ends playback.
						seekBar.setProgress(mediaPlayer.getDuration());
						mp.seekTo(0);
						mp.pause();
						cancelTimers();
						if (loopEnabled) {
							playTrack(currentIndex);
						} else if (abModeActive) {
							if (currentIndex == pointB) {
								currentIndex = pointA;
							} else {
								currentIndex++;
							}
							playTrack(currentIndex);
						} else {
							if (currentIndex != unitList.size() - 1) {
								currentIndex++;
								playTrack(currentIndex);
							}
						}
					}
				});
				// Preparation runs asynchronously; playback starts only in onPrepared above.
				mediaPlayer.prepareAsync();
			} catch (IOException e) {
				// A data source that cannot be opened ends AB and loop modes and resets the
				// player, seek bar and both time labels to zero.
				if (abModeActive) {
					pointA = null;
					pointB = null;
					resetSelection();
					abModeActive = false;
					listAdapter.notifyDataSetChanged();
				}
				loopEnabled = false;
				mediaPlayer.seekTo(0);
				mediaPlayer.pause();
				seekBar.setProgress(0);
				currentTimeView.setText("00:00");
				totalTimeView.setText("00:00");
				cancelTimers();
				e.printStackTrace();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	// 进度更新
	private Handler progressHandler = new Handler() {
		// Created without a Looper during construction, so messages are handled on the main thread
		// where the views can be updated; message 0 shows the current position as text and on the
		// seek bar.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				try {
					currentTimeView.setText(TimeUtils.toTime(mediaPlayer.getCurrentPosition()));
					seekBar.setProgress(mediaPlayer.getCurrentPosition());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; with no player yet the current unit is started first.
		if (fromUser) {
			if (mediaPlayer == null) {
				playTrack(currentIndex);
				// Nothing to seek while the track waits for its address or for a purchase.
				if (mediaPlayer == null) {
					return;
				}
			}
			// A drag to the end is pulled back by 1000 ms so the seek stays inside the track, e.g.
			// max 60000 and progress 60000 seeks to 59000.
			if (seekBar.getMax() <= progress) {
				progress -= 1000;
			}
			mediaPlayer.seekTo(progress);
			currentTimeView.setText(TimeUtils.toTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Marks a drag in progress; onStopTrackingTouch clears it after seeking to the final
		// position.
		isDragging = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(seekBar.getProgress());
		}
		isDragging = false;
	}

	private void updateCycleIcon(boolean isEnabled) {
		cycleButton.setImageResource(isEnabled ? R.drawable.ienglish_btn_singlecycle_pre
				: R.drawable.ienglish_btn_singlecycle);
	}

	private void updateAbIcon(boolean isEnabled) {
		abView.setImageResource(isEnabled ? R.drawable.ienglish_btn_ab_cycle_pre : R.drawable.ienglish_btn_ab_cycle);
	}

	private void saveTapesXml(String data) {
		// The old file is removed first so the new metadata fully replaces it.
		if (new File(getTapesXmlPath()).exists()) {
			FileUtil.removeFile(getTapesXmlPath());
		}
		FileUtil.saveStringTofile(data, new File(getTapesXmlPath()));
	}

	private String getTapesXmlPath() {
		// tapes.xml sits in the same encoded book directory that getBookDir builds, under its own
		// encode32 name.
		return SDKClient.getService(FlippedApi.class).getSavePath() + SDKClient.getService(FlippedApi.class).encode32("bookDown")
				+ File.separator + SDKClient.getService(FlippedApi.class).encode32(toBaseBookId(bookId)) + File.separator
				+ SDKClient.getService(FlippedApi.class).encode32("tapes.xml");
	}

	// 监听与当前课本相关的系统消息
	private void registerSystemListener() {
		// Passes this activity as the listener, so the SDK's answers arrive in onMessage.
		SDKClient.getService(FlippedApi.class).fetchSystemData(this, bookId, this);
	}

	@Override
	public void onMessage(int type, Object data) {
		// Codes 8008 and 8011 are ignored; 8004, 8005 and 8006 cast data to Boolean, so those
		// messages must carry one; 8002 and unlisted codes show data as an alert that closes the
		// page.
		switch (type) {
		case 8008:
			break;
		case 8007:
			// 手机验证
			SDKClient.getService(FlippedApi.class).authorizePhone(this, data.toString(), this);
			break;
		case 8011:
			break;
		case 8002:
			showAlert(data.toString());
			break;
		case 8004:
			// data decides whether the update button is visible.
			updateView.setVisibility((Boolean) data ? View.VISIBLE : View.INVISIBLE);
			break;
		case 8005:
			if ((Boolean) data)
			{
				SDKClient.getService(FlippedApi.class).checkLogin(this, this);
			}
			break;
		case 8006:
			// The book's authorization as reported by the SDK, which playTrack and the click
			// handlers rely on.
			hasAuth = (Boolean) data;
			break;
		case 8009:
			// Warns that the Android system time is inaccurate and closes the page.
			FlippedjxbUtils.showToast(ListenTapeActivity.this, "安卓系统时间不准确!", 0);
			exitPage(true);
			break;
		case 9003:
			SDKClient.getService(FlippedApi.class).bindPhone(ListenTapeActivity.this, ListenTapeActivity.this);
			break;
		case 9001:
			exitPage(true);
			break;
		default:
			showAlert(data.toString());
			break;
		}
	}

	private void showBuyDialog() {
		if (isDestroyed) {
			return;
		}
		if (null != alertDialog && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		// "Go to purchase" hands the book id and the intent's serializable extra to sendOrderPay
		// and closes the page; cancel leaves the page as it is.
		alertDialog = new AlertDialog(this).builder().setMsg("请购买本书后再进行操作").setCancelable(false)
				.setPositiveButton("前往购买", new OnClickListener() {
					@Override
					public void onClick(View v) {
						SDKClient.getService(FlippedApi.class).sendOrderPay(ListenTapeActivity.this, bookId, serialData);
						exitPage(true);
					}
				}).setNegativeButton("取消", new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
		alertDialog.show();
	}

	@Override
	public void onUseModuleString(HashMap<String, String> strings, String language) {
		// Replaces the whole map with the strings the SDK supplies.
		moduleStrings = strings;
	}

	// 模块文件路径
	private String getUnitDir(String moduleName) {
		// Unit files live in a subfolder of the book directory named by encode16 of the module
		// name.
		return getBookDir() + SDKClient.getService(FlippedApi.class).encode16(moduleName) + File.separator;
	}

	private String getBookDir() {
		return SDKClient.getService(FlippedApi.class).getSavePath() + SDKClient.getService(FlippedApi.class).encode32("bookDown")
				+ File.separator + SDKClient.getService(FlippedApi.class).encode32(toBaseBookId(bookId)) + File.separator;
	}

	@Override
	public void onSuccess(String msg) {
		// Shows the SDK message as a toast.
		FlippedjxbUtils.showToast(ListenTapeActivity.this, msg, 0);
	}

	@Override
	public void onError(String msg) {
		// Errors are shown as a toast only; the page stays open.
		FlippedjxbUtils.showToast(ListenTapeActivity.this, msg, 0);
	}

	@Override
	public void onCancle() {
		// Cancelling closes the page without the download warning.
		exitPage(true);
	}

	@Override
	public void onPhoneAuthSuccess(String msg) {

	}

	@Override
	public void onPhoneAuthError(String msg) {
		// A failed or cancelled phone authorization closes the page.
		exitPage(true);
	}

	@Override
	public void onPhoneAuthCancle() {
		exitPage(true);
	}

	/**
	 * Base URL for online thumbnails, filled from the metadata response or from the cache; while
	 * empty, loadBanner fetches the metadata again.
	 */
	private String urlPrefix = "";

	public void checkAuthThen(final TapeAction action, final String module) {
		// Without a third-party id the user is asked to log in; going to login sends a broadcast
		// with the serializable extra and closes the page.
		if (TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(ListenTapeActivity.this).getThirdID())) {
			if (isDestroyed) {
				return;
			}
			if (null != alertDialog && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			alertDialog = new AlertDialog(this).builder().setMsg("您还未登陆，请登陆再操作！").setCancelable(false)
					.setPositiveButton("前往登陆", new OnClickListener() {
						@Override
						public void onClick(View v) {
							SDKClient.getService(FlippedApi.class).sendLoginBroadcast(ListenTapeActivity.this, serialData);
							exitPage(true);
						}
					}).setNegativeButton("取消", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
			alertDialog.show();
		} else {
			showLoading(getString(R.string.module_toast));
			// waitingAuth makes only the first 8006 answer close the spinner and run the action,
			// so a repeated answer cannot run it twice; hasAuth is still updated each time.
			waitingAuth = true;
			SDKClient.getService(FlippedApi.class).checkAuth(ListenTapeActivity.this, bookId,
					new SystemListener() {

						@Override
						public void onUseModuleString(HashMap<String, String> strings, String language) {

						}

						@Override
						public void onMessage(int type, Object data) {
							switch (type) {
							case 8006:
								hasAuth = (Boolean) data;
								if (waitingAuth) {
									waitingAuth = false;
									loadingDialog.dismiss();
									// On a positive check the requested action runs: OPEN_TAPE
									// replays the row click through selectForAb, DOWNLOAD opens
									// the dialog for module, and the two open actions start
									// DownloadByModuleActivity.
									if (hasAuth) {
										switch (action) {
										case OPEN_TAPE:
											selectForAb();
											break;
										case DOWNLOAD:
											showDownloadDialog(module);
											break;
										case OPEN_UPDATE:
											openDownloadActivity("downloadByUpdate", "听磁带更新");
											break;
										case OPEN_DOWNLOAD:
											openDownloadActivity("downloadByBook", "听磁带下载");
											break;
										}
									} else {										
										// An unauthorized book in the WAITEAUTH pay state gets a
										// message asking to wait for the purchase to sync; any
										// other state gets the buy dialog.
										if (SDKClient.getService(FlippedApi.class).getPayState(ListenTapeActivity.this, bookId) == PayState.WAITEAUTH)
										{
											showMessage("请等待书本购买信息同步，若30分钟后还出现该信息，请联系我们。");
										}else
										{
											showBuyDialog();
										}
									}
								}
								break;
							default:
								// Any other answer closes the spinner and shows data as a message.
								loadingDialog.dismiss();
								showMessage(data.toString());
								break;
							}

						}
					});
		}
	}

	public void downloadModule(final String module) {
		// Downloads need a network type other than 0; the free unit skips the authorization check.
		if (NetUtils.getNetWorkType(this) == 0) {
			showMessage(getResources().getString(R.string.timeout));
			return;
		}
		if (hasAuth || module.equals("MODULE 1 - Unit 1")) {
			showDownloadDialog(module);
		} else {
			checkAuthThen(TapeAction.DOWNLOAD, module);
		}
	}

	private void showDownloadDialog(final String module) {
		if (isDestroyed) {
			return;
		}
		// Opens the per-module download dialog; a finished download refreshes the list rows.
		DownloadDialog dialog = new DownloadDialog(ListenTapeActivity.this, R.style.dialog);
		dialog.setBookID(bookId);
		dialog.setDialogTitle(module + " 听磁带");
		dialog.setModuleName(module);
		dialog.setListener(new OnDownloadListener() {
			@Override
			public void onSuccess() {
				listAdapter.notifyDataSetChanged();
			}
		});
		dialog.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnRet = false;
		// Key code 4 is the Android back key; it goes to exitPage(false) and super is not called
		// for it, so the default back handling does not run.
		if (keyCode == 4) {
			exitPage(false);
		} else {
			returnRet = super.onKeyDown(keyCode, event);
		}
		return returnRet;
	}
	
	private void exitPage(boolean forceExit) {
		// When isOnline is true and the exit is not forced, the user must confirm, since leaving
		// pauses all downloads; a forced exit pauses them and finishes without asking.
		boolean isOnline = SDKClient.getService(FlippedApi.class).isOnline();
		// Does nothing once the page is destroyed, so late callbacks cannot finish it again.
		if (isDestroyed) {
			return;
		}
		if (isOnline && !forceExit) {
			if (null != alertDialog && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
			alertDialog = new AlertDialog(this).builder().setMsg("当前课本有单元正在下载，退出课本会暂停所有单元下载！").setCancelable(false).setPositiveButton("继续退出", new OnClickListener() {

				@Override
				public void onClick(View v) {
					SDKClient.getService(FlippedApi.class).pauseAllDownloads(ListenTapeActivity.this);
					ListenTapeActivity.this.finish();
				}
			}).setNegativeButton("返回课本", new OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			alertDialog.show();
		} else {
			if (isOnline) {
				SDKClient.getService(FlippedApi.class).pauseAllDownloads(ListenTapeActivity.this);
				finish();
			} else {
				finish();
			}
		}
	}

}
