/*
 * Shows the downloadable files of one book, or the files that have updates, as a list, and drives
 * each file through download and unzip. onCreate reads the intent extras. In "downloadByBook" mode
 * it first gets the book's modules from BookAuthManager, logging in first when needed, and
 * onUseModuleString then starts LoadFilesTask; any other action starts that task at once. The task
 * builds the shared files list, restores saved progress and starts every unfinished file. Download
 * callbacks write state into the FileDownload at their position and refresh the adapter only when
 * that row is visible and the list is not scrolling.
 */
package com.galveren.flippedjxb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.iss.access.task.BackgroundTask;
import com.galveren.flippedjxb.adapter.FileDownloadAdapter;
import com.galveren.flippedjxb.dialog.AlertDialog;
import com.galveren.flippedjxb.dialog.DownloadByModuleDialog;
import com.galveren.flippedjxb.dialog.DownloadByModuleDialog.DownloadByModuleDialogListener;
import com.galveren.flippedjxb.dialog.LoadingDialog;
import com.galveren.flippedjxb.pop.ChoicePopupWindow;
import com.galveren.flippedjxb.sdk.Listener.DeleteSingleFileListener;
import com.galveren.flippedjxb.sdk.Listener.DownloadSingleFileListener;
import com.galveren.flippedjxb.sdk.Listener.UseModuleListener;
import com.galveren.flippedjxb.sdk.Listener.UserListener;
import com.galveren.flippedjxb.sdk.R;
import com.galveren.flippedjxb.sdk.bean.FileDownload;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.data.FlippedjxbFile;
import com.galveren.flippedjxb.sdk.db.DownloadInfo;
import com.galveren.flippedjxb.sdk.db.FileVersionInfo;
import com.galveren.flippedjxb.sdk.delete.BookAuthManager;
import com.galveren.flippedjxb.sdk.delete.BookFileDeleter;
import com.galveren.flippedjxb.sdk.delete.UserManager;
import com.galveren.flippedjxb.sdk.service.SystemService;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.galveren.flippedjxb.utils.NetUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DownloadByModuleActivity extends Activity implements
		OnClickListener, OnScrollListener, OnItemClickListener,
		OnItemLongClickListener, DownloadByModuleDialogListener,
		UseModuleListener {
	private TextView titleView;
	private ListView listView;
	/**
	 * Shared row model, indexed by list position; download callbacks, the adapter and the
	 * long-click dialog all address rows by their index here.
	 */
	private ArrayList<FileDownload> files;
	private FileDownloadAdapter adapter;
	private LoadingDialog loadingDialog;
	private LoadFilesTask loadTask;
	private ResumePausedTask resumeTask;
	private String title;
	private String bookId;
	/**
	 * True while the list is touched or flung; callbacks skip adapter refreshes while it is set,
	 * so changes made during a scroll show only at the next refresh.
	 */
	private boolean scrolling;
	private boolean initialized;
	private String action;
	/**
	 * Module name mapped to a comma-separated list of file types; set only by onUseModuleString
	 * and read by LoadFilesTask in "downloadByBook" mode, so that task must run after the
	 * callback.
	 */
	private LinkedHashMap<String, String> moduleMap;
	/**
	 * Entries for the top-right popup, each with a "header" drawable and a "name" label; index 0
	 * is download-all and index 1 is pause-all, matching the position check in onClick.
	 */
	private ArrayList<Map<String, Object>> menuItems = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ienglish_downloadbymodule);

		titleView = (TextView) findViewById(R.id.activity_download_title);
		listView = (ListView) findViewById(R.id.activity_download_lv);
		files = new ArrayList<FileDownload>();

		scrolling = false;
		title = getIntent().getStringExtra("title");
		bookId = getIntent().getStringExtra("bookID");
		// Must be present: action is compared with equals here and in the task and downloadFile,
		// so a missing extra fails there.
		action = getIntent().getStringExtra("action");

		titleView.setText(title);
		findViewById(R.id.head_back_ll).setOnClickListener(this);
		findViewById(R.id.activity_download_menu).setOnClickListener(this);

		loadingDialog = new LoadingDialog(this);
		// The dialog stays up until applyLoadResult dismisses it after the list is filled.
		loadingDialog.show();
		initialized = true;
		adapter = new FileDownloadAdapter(this);
		Map<String, Object> downloadmap = new HashMap<String, Object>();
		downloadmap.put("header",
				R.drawable.ienglish_activity_download_by_module_download);
		downloadmap.put("name", "全部下载");
		menuItems.add(downloadmap);
		Map<String, Object> pausedMap = new HashMap<String, Object>();
		pausedMap.put("header",
				R.drawable.ienglish_activity_download_by_module_pause);
		pausedMap.put("name", "全部暂停");
		menuItems.add(pausedMap);
		if (action.equals("downloadByBook")) {

			// A user who has a third-party ID but no user ID is logged in with the stored token
			// first; module loading only continues when the login reply type is 8003, otherwise
			// the reply message is shown as a toast.
			if ((!TextUtils.isEmpty(UserManager.getUser().getThirdID()))
					&& (TextUtils.isEmpty(UserManager.getUser().getUserID()))) {

				SystemService.getSystemManager(this).login(
						UserManager.getUser().getToken(), new UserListener() {
							@Override
							public void onMessage(int type, String msg) {
								if (type == 8003)
									BookAuthManager.loadUseModules(
											DownloadByModuleActivity.this,
											bookId, DownloadByModuleActivity.this);
								else
									FlippedjxbUtils.showToast(DownloadByModuleActivity.this, msg,
											Toast.LENGTH_SHORT);
							}
						});

			} else {
				BookAuthManager.loadUseModules(this, bookId, this);

			}
		} else {
			// Actions other than "downloadByBook" need no module map, so the file list is loaded
			// directly.
			loadTask = new LoadFilesTask();
			loadTask.execute();
		}
	}

	@Override
	@SensorsDataInstrumented
	public void onClick(View v) {
		if (v.getId() == R.id.activity_download_menu) {
			ChoicePopupWindow choicePop = new ChoicePopupWindow(this,
					menuItems, -1);
			choicePop
					.setPopOnItemClickListener(new ChoicePopupWindow.PopOnItemClickListener() {

						@Override
						public void onClick(int position) {
							// Download-all goes through the network check, then starts every row
							// that is not downloading or unpacked. Any other position pauses
							// everything.
							if (position == 0) {
								confirmNetworkThen(new OnClickListener() {

									@Override
									@SensorsDataInstrumented
									public void onClick(
											View v) {
										for (int i = 0; i < files
												.size(); i++) {
											switch (files
													.get(i)
													.getFileState()) {
											// These cases fall through to downloadFile; started,
											// loading, connecting and unzip states are left alone.
											case UNDOWNLOAD:
											case PAUSEDOWNLOAD:
											case DOWNLOADERROR:
											case UNZIPERROR:
											case WAITINGDOWNLOAD:
												downloadFile(i, false);
											default:
												break;
											}
										}
										SensorsDataAutoTrackHelper.trackViewOnClick(v);
									}
								});
							} else {
								for (FileDownload file : files) {
									switch (file.getFileState()) {
									case WAITINGDOWNLOAD:
									case STARTEDDOWNLOAD:
									case DOWNLOADLOADING:
									case CONNETCTION:
										// The row is marked paused before the stop request, so it
										// reads as paused even before the download's onPause
										// callback arrives; this loop does not refresh the
										// adapter.
										file.setFileState(FileState.PAUSEDOWNLOAD);
										stopFileDownload(file);
									default:
										break;
									}
								}
							}
						}
					});
			choicePop.showPopupWindow(v, 4);
		} else {
			// The back control, or any other registered click, returns RESULT_OK with no data.
			setResult(Activity.RESULT_OK, null);
			finish();
		}
		SensorsDataAutoTrackHelper.trackViewOnClick(v);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here keeps a load that is still running from delivering its result to a
		// destroyed activity.
		if (loadTask != null)
			loadTask.cancel(true);
		if (resumeTask != null) {
			resumeTask.cancel(true);
			resumeTask = null;
		}
	}

	/**
	 * Background task that restarts every row in a restartable state, with the same state set as
	 * download-all, and then refreshes the list unless it is scrolling.
	 */
	class ResumePausedTask extends BackgroundTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return resumePausedFiles(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			notifyAdapter((String) result);
		}

		protected String resumePausedFiles(Object... params) {
			for (int i = 0; i < files.size(); i++) {
				switch (files.get(i).getFileState()) {
				case UNDOWNLOAD:
				case PAUSEDOWNLOAD:
				case DOWNLOADERROR:
				case UNZIPERROR:
				case WAITINGDOWNLOAD:
					downloadFile(i, false);
				default:
					break;
				}
			}
			return "finish";
		}

		protected void notifyAdapter(String result) {
			if (!scrolling)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the rows, restores saved progress for each one, and on completion starts unfinished
	 * files and attaches the adapter and listeners.
	 */
	class LoadFilesTask extends BackgroundTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return loadFiles(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyLoadResult((String) result);
		}

		protected String loadFiles(Object... params) {
			// Each module yields one row per comma-separated type, in the map's insertion order;
			// for example "Unit1" mapped to "mp3,pdf" gives two rows, both for Unit1.
			if (action.equals("downloadByBook")) {
				Iterator<Map.Entry<String, String>> it = moduleMap.entrySet()
						.iterator();
				// A new list replaces the reference, so rows from any earlier load are dropped
				// rather than appended.
				files = new ArrayList<FileDownload>();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					String[] types = entry.getValue().split(",");
					for (String type : types) {
						FileDownload file = new FileDownload();
						file.setBookSN(bookId);
						file.setFileType(FileType.stringToFileType(type));
						file.setModuleName(entry.getKey());
						files.add(file);
					}
				}
			} else if (action.equals("downloadByUpdate")) {
				// Update mode adds one row per stored version entry and keeps that entry's version
				// so downloadFile can request it.
				List<FileVersionInfo> list = BookAuthManager
						.getFileVersions(DownloadByModuleActivity.this, bookId);
				for (int i = 0; i < list.size(); i++) {
					FileDownload file = new FileDownload();
					file.setBookSN(list.get(i).getBookID());
					file.setModuleName(list.get(i).getModuleName());
					file.setFileType(FileType.stringToFileType(list.get(i)
							.getFileType()));
					file.setCurrentVersion(list.get(i).getVersion());
					files.add(file);
				}
			}
			for (int i = 0; i < files.size(); i++) {
				FileDownload d = files.get(i);
                // Saved progress is looked up with the book serial shortened by its last two
                // characters; for example "ABC123" is looked up as "ABC1".
                DownloadInfo info = BookAuthManager.getDownloadInfo(DownloadByModuleActivity.this, d.getBookSN().substring(0, d.getBookSN().length()-2), d.getModuleName(), d.getFileType());
                // In update mode saved progress is ignored and every row starts as UNDOWNLOAD, so
                // each listed update is fetched again.
                if (info != null && !action.equals("downloadByUpdate")) {
					d.setTotal(info.getFileLength());
					d.setCurrent(info.getProgress());
					// The stored state string must match a FileState name exactly, since valueOf
					// throws for any other text.
					switch (FileState.valueOf(info.getFileState())) {
					// Downloaded, unzipping and unzipped all count as finished here; every other
					// saved state becomes WAITINGDOWNLOAD and is restarted by applyLoadResult.
					case UNZIPSUCCESS:
					case UNZIPLOADING:
					case DOWNLOADSUCCESS:
						d.setFileState(FileState.UNZIPSUCCESS);
						break;
					default:
						d.setFileState(FileState.WAITINGDOWNLOAD);
					}

				} else {
					d.setFileState(FileState.UNDOWNLOAD);
				}
			}
			return "finish";
		}

		protected void applyLoadResult(String result) {
			super.onPostExecute(result);
			for (int i = 0; i < files.size(); i++) {
				// Every row not already unpacked is started, so opening the screen resumes
				// interrupted and new downloads.
				if (files.get(i).getFileState() != FileState.UNZIPSUCCESS) {
					downloadFile(i, false);
				}
			}
			// The adapter and the click, long-click and scroll listeners are attached only here,
			// so rows cannot be clicked before the list is loaded.
			adapter.setFiles(files);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(DownloadByModuleActivity.this);
			listView.setOnItemLongClickListener(DownloadByModuleActivity.this);
			listView.setOnScrollListener(DownloadByModuleActivity.this);
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.dismiss();
		}
	}

	@Override
	@SensorsDataInstrumented
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A click toggles by state: active rows are stopped, unpacked rows show a long-press hint,
		// unzipping rows show a wait message, and the rest start after the network check.
		final FileDownload file = files.get(position);
		switch (file.getFileState()) {
		case WAITINGDOWNLOAD:
		case DOWNLOADLOADING:
		case CONNETCTION:
			FlippedjxbUtils.showToast(DownloadByModuleActivity.this, "暂停" + file.getModuleName() + "单元"
					+ file.getFileType().value() + "下载", Toast.LENGTH_SHORT);
			stopFileDownload(file);
			break;
		case UNZIPSUCCESS:
			FlippedjxbUtils.showToast(DownloadByModuleActivity.this, "提示：长按可以重新下载该文件",
					Toast.LENGTH_SHORT);
			break;
		case UNZIPLOADING:
		case WAITINGUNZIP:
			FlippedjxbUtils.showToast(DownloadByModuleActivity.this, "请等待解压完成！", Toast.LENGTH_SHORT);
			break;
		default:
			confirmNetworkThen(new OnClickListener() {

				@Override
				@SensorsDataInstrumented
				public void onClick(View v) {
					FlippedjxbUtils.showToast(DownloadByModuleActivity.this, "开始" + file.getModuleName()
							+ "单元" + file.getFileType().value() + "下载",
							Toast.LENGTH_SHORT);
					downloadFile(position, false);
					SensorsDataAutoTrackHelper.trackViewOnClick(v);
				}
			});
			break;
		}
		SensorsDataAutoTrackHelper.trackListView(parent, view, position);
	}

	/**
	 * Starts one row's file and installs callbacks that keep that row's state, progress, speed and
	 * message current.
	 */
	private void downloadFile(final int position, Boolean custom) {
		FlippedjxbFile mFlippedjxbFile;
		if (action.equals("downloadByUpdate")) {
			mFlippedjxbFile = new FlippedjxbFile(files.get(position).getBookSN(), files
					.get(position).getModuleName(), files.get(position)
					.getFileType(),files.get(position)
                    .getCurrentVersion());
			// In update mode the request carries the row's version and custom is forced to true
			// whatever the caller passed.
			custom = true;
		}else {
            mFlippedjxbFile = new FlippedjxbFile(files.get(position).getBookSN(), files
                    .get(position).getModuleName(), files.get(position)
                    .getFileType());

        }
		// The row shows as connecting before the first callback arrives.
		files.get(position).setFileState(FileState.CONNETCTION);
		// The listener is created with the position, which comes back through getUserTag in each
		// callback to find the row again.
		mFlippedjxbFile.downloadFile(this, custom, new DownloadSingleFileListener(
				position) {

			@Override
			public void onDownloadStart() {
				super.onDownloadStart();
				int position = (Integer) getUserTag();
				int targetpos = listView.getFirstVisiblePosition();
				files.get(position).setFileState(FileState.STARTEDDOWNLOAD);
				files.get(position).setNetspeed("0k/s");
				// Refreshing only for visible rows while idle limits full-list redraws during
				// frequent progress callbacks.
				if (!scrolling && position >= targetpos
						&& position <= listView.getLastVisiblePosition())
					adapter.notifyDataSetChanged();
			}

			public void onDownloadProgress(long current, long total, String netspeed) {
				super.onDownloadProgress(current, total, netspeed);
				int position = (Integer) getUserTag();
				files.get(position).setFileState(FileState.DOWNLOADLOADING);
				files.get(position).setCurrent(current);
				files.get(position).setNetspeed(netspeed);
				files.get(position).setTotal(total);

				if (!scrolling && position >= listView.getFirstVisiblePosition()
						&& position <= listView.getLastVisiblePosition())
					adapter.notifyDataSetChanged();
			}

			@Override
			public void onDownloadSuccess() {
				super.onDownloadSuccess();
				int position = (Integer) getUserTag();
				files.get(position).setFileState(FileState.DOWNLOADSUCCESS);
				if (!scrolling && position >= listView.getFirstVisiblePosition()
						&& position <= listView.getLastVisiblePosition())
					adapter.notifyDataSetChanged();
			}

			@Override
			public void onUnzipStart() {
				super.onUnzipStart();
				int position = (Integer) getUserTag();
				// Unzip start shows as waiting-for-unzip; the first unzip progress callback
				// switches it to UNZIPLOADING.
				files.get(position).setFileState(FileState.WAITINGUNZIP);
				files.get(position).setNetspeed("0k/s");
				if (!scrolling && position >= listView.getFirstVisiblePosition()
						&& position <= listView.getLastVisiblePosition())
					adapter.notifyDataSetChanged();
			}

			@Override
			public void onUnzipProgress() {
				super.onUnzipProgress();
				int position = (Integer) getUserTag();
				files.get(position).setFileState(FileState.UNZIPLOADING);
				if (!scrolling && position >= listView.getFirstVisiblePosition()
						&& position <= listView.getLastVisiblePosition())
					adapter.notifyDataSetChanged();
			}

			@Override
			public void onUnzipSuccess() {
				super.onUnzipSuccess();
				int position = (Integer) getUserTag();
				files.get(position).setFileState(FileState.UNZIPSUCCESS);
				if (!scrolling && position >= listView.getFirstVisiblePosition()
						&& position <= listView.getLastVisiblePosition())
					adapter.notifyDataSetChanged();
			}

			@Override
			public void onDownloadWaite() {
				super.onDownloadWaite();
				int position = (Integer) getUserTag();
				files.get(position).setFileState(FileState.WAITINGDOWNLOAD);
				if (!scrolling && position >= listView.getFirstVisiblePosition()
						&& position <= listView.getLastVisiblePosition())
					adapter.notifyDataSetChanged();
			}

			@Override
			public void onPause() {
				super.onPause();
				int position = (Integer) getUserTag();
				files.get(position).setFileState(FileState.PAUSEDOWNLOAD);
				files.get(position).setNetspeed("0k/s");
				if (!scrolling && position >= listView.getFirstVisiblePosition()
						&& position <= listView.getLastVisiblePosition())
					adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(int errorid, String message) {
				int position = (Integer) getUserTag();
				files.get(position).setFileState(FileState.DOWNLOADERROR);
				// Known error ids get a message from string resources; any other id keeps the
				// message passed in, and 203 prefixes the resource text to the original message.
				switch (errorid) {
				case 9005:
					message = getString(R.string.unauthorized);
					break;
				case 204:
					message = getString(R.string.error_decompression);
					files.get(position).setFileState(FileState.DOWNLOADERROR);
					break;
				case 203:
					message = getString(R.string.error_download) + message;
					break;
				case 206:
					message = getString(R.string.service_busy);
					break;
				case 107:
					message = getString(R.string.wait_decompression);
					break;
				case 9001:
					message = getString(R.string.timeout);
					break;
				case 303:
					message = getString(R.string.device_limit);
					break;
				case 9004:
					message = getString(R.string.device_local_time);
					break;
				}
				// The message is stored on the row, so the adapter can show it alongside the error
				// state.
				files.get(position).setMessage(message);

				if (!scrolling && position >= listView.getFirstVisiblePosition()
						&& position <= listView.getLastVisiblePosition())
					adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * The stop request identifies a file by book serial, module and type only, with no version, in
	 * both modes.
	 */
	private void stopFileDownload(FileDownload file) {
		FlippedjxbFile mFlippedjxbFile = new FlippedjxbFile(file.getBookSN(), file
				.getModuleName(), file.getFileType());
		mFlippedjxbFile.stopDownload(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The long-press dialog is given the row position, which it passes back through
		// onUserType.
		DownloadByModuleDialog dialog = new DownloadByModuleDialog(this,
				R.style.dialog);
		dialog.setListener(this);
		dialog.setPosition(position);
		dialog.show();
		return true;
	}

	@Override
	public void onUserType(int type, final int position) {
		// Type 0 re-downloads with custom set to true, but only for a row that is already
		// unpacked; any other type deletes the row's module.
		if (type == 0) {
			if (files.get(position).getFileState() == FileState.UNZIPSUCCESS) {
				downloadFile(position, true);
			} else {
				FlippedjxbUtils.showToast(DownloadByModuleActivity.this, "文件只有下载成功，才能重新下载！",
						Toast.LENGTH_SHORT);
			}

		} else {
			BookFileDeleter deleter = BookFileDeleter
					.getInstance(DownloadByModuleActivity.this);
			deleter.setListener(new DeleteSingleFileListener() {

				@Override
				public void onSuccess() {
					FlippedjxbUtils.showToast(DownloadByModuleActivity.this, "删除成功", 0);
					String moduleName = files.get(position).getModuleName();
					// Deletion works on a whole module, so every row with the same module name is
					// reset, not only the pressed one; with "Unit1" holding mp3 and pdf rows, both
					// become UNDOWNLOAD with zero progress.
					for (FileDownload file : files) {
						if (file.getModuleName().equals(moduleName)) {
							file.setFileState(FileState.UNDOWNLOAD);
							file.setCurrent(0);
							file.setTotal(0);
							file.setMessage("");
						}
					}
					// The visibility check uses the pressed row, so other reset rows of the module
					// redraw only when it is visible.
					if (!scrolling && position >= listView.getFirstVisiblePosition()
							&& position <= listView.getLastVisiblePosition())
						adapter.notifyDataSetChanged();
				}

				@Override
				public void onError(int errorid, String message) {
					switch (errorid) {
					case 9002:
						FlippedjxbUtils.showToast(DownloadByModuleActivity.this, "删除失败：文件不存在", 0);
						break;
					case 9003:
						FlippedjxbUtils.showToast(DownloadByModuleActivity.this, "删除失败", 0);
						break;
					default:
						FlippedjxbUtils.showToast(DownloadByModuleActivity.this, "删除失败：" + message, 0);
					}
				}
			});
			deleter.deleteBookFiles(bookId, files.get(position).getModuleName());
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// Only the idle state clears the flag; touch scrolling, flinging and any unknown state set
		// it.
		case OnScrollListener.SCROLL_STATE_IDLE:
			scrolling = false;
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		default:
			scrolling = true;
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Callback from BookAuthManager.loadUseModules: stores the module map, then starts the load
	 * that reads it; moduleNames is not used.
	 */
	@Override
	public void onUseModuleString(LinkedHashMap<String, String> moduleMap,
			String moduleNames) {
		this.moduleMap = moduleMap;
		loadTask = new LoadFilesTask();
		loadTask.execute();
	}

	@Override
	public void onError(int errorid, String errormsg) {
		// Failure to get the module list is shown as a toast with the error id, and no list is
		// loaded.
		FlippedjxbUtils.showToast(this, errormsg + "错误码：" + errorid, 0).show();
	}

	/**
	 * Runs the given action only after checking the network: type 0 shows a notice and drops the
	 * action, type 2 asks before using mobile data and runs it only on confirm, and any other type
	 * runs it at once with a null view.
	 */
	private void confirmNetworkThen(
			OnClickListener onClickListener) {
		if (NetUtils.getNetWorkType(this) == 0) {
			new AlertDialog(this)
					.builder()
					.setMsg("当前无网络，请检查网络连接！")
					.setCancelable(false)
					.setPositiveButton("确定", new OnClickListener() {
						@Override
						@SensorsDataInstrumented
						public void onClick(View v) {
							SensorsDataAutoTrackHelper.trackViewOnClick(v);
						}
					}).show();
		} else if (NetUtils.getNetWorkType(this) == 2) {
			new AlertDialog(this)
					.builder()
					.setMsg("当前为手机流量下载，下载消耗流量，确定要继续下载吗？")
					.setCancelable(false)
					.setPositiveButton("继续下载", onClickListener)
					.setNegativeButton("取消", new OnClickListener() {

						@Override
						@SensorsDataInstrumented
						public void onClick(View v) {
							SensorsDataAutoTrackHelper.trackViewOnClick(v);
						}
					}).show();
		} else {
			onClickListener.onClick(null);
		}
	}
}
