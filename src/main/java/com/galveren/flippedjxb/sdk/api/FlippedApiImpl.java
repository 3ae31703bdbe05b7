/*
 * Implements FlippedApi mostly by handing each call to a static helper: BookAuthManager for
 * download, payment and permission checks, UserManager for the cached user, SdkConfig for
 * settings, HttpApi for requests, Crypto for encoding, and LocalBroadcastManager for in-app
 * broadcasts. Reading progress and per-module download records come from the local database
 * through a DbAccess built from DBManager's config on each call. Phone binding and authorization
 * run through dialogs whose buttons send HTTP requests. The JSON reply's boolean "success" and its
 * "data" field decide whether the listener gets success or an error.
 */
package com.galveren.flippedjxb.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.iss.access.db.sqlite.Selector;
import com.iss.access.exception.DbException;
import com.iss.access.exception.HttpException;
import com.iss.access.http.callback.RequestCallBack;
import com.iss.access.http.ResponseInfo;
import com.galveren.flippedjxb.dialog.AlertDialog;
import com.galveren.flippedjxb.dialog.CodeDialog;
import com.galveren.flippedjxb.dialog.LoadingDialog;
import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.FlippedjxbConfig;
import com.galveren.flippedjxb.sdk.Listener.PhoneAuthListener;
import com.galveren.flippedjxb.sdk.Listener.PhoneBingListener;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.Listener.UserListener;
import com.galveren.flippedjxb.sdk.R;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.delete.BookAuthManager;
import com.galveren.flippedjxb.sdk.delete.HttpApi;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.flippedjxb.sdk.delete.UserManager;
import com.galveren.flippedjxb.sdk.data.PayState;
import com.galveren.flippedjxb.sdk.db.DownloadInfoByBook;
import com.galveren.flippedjxb.sdk.db.FlippedAuthInfo;
import com.galveren.flippedjxb.sdk.db.FlippedjxbUser;
import com.galveren.flippedjxb.sdk.service.DownloadService;
import com.galveren.flippedjxb.sdk.service.SystemService;
import com.galveren.flippedjxb.sdk.verify.Crypto;
import com.galveren.flippedjxb.utils.FlippedjxbUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明: 外部接口实现
 */
public class FlippedApiImpl implements FlippedApi {

	/**
	 * Kept so the bind-success callback can dismiss it and clear the reference.
	 */
	private CodeDialog codeDialog;
	/**
	 * Replaced by a new failure dialog inside the request callbacks, and authorizePhone dismisses
	 * one that is still showing before building the next.
	 */
	private AlertDialog alertDialog;
	/**
	 * Shown while the bind request runs and dismissed when either callback fires.
	 */
	private LoadingDialog loadingDialog;
    /**
     * Reassigned on every database call, so it carries nothing from one call to the next.
     */
    private com.iss.access.DbAccess dbUtils;


	@Override // 判断整本书是否已下载
	public boolean isBookDownloaded(Context context, String earthID) {
		// Null module and file types ask about the whole book, while isModuleDownloaded passes a
		// module and its types.
		return BookAuthManager.isDownloaded(context, earthID, null, null);
	}

	@Override // 判断当前模块文件是否已下载
	public boolean isModuleDownloaded(Context context, String earthID, String fileName) {
		// Stays false when there is no download record or when the query throws.
		boolean fileDownload = false;
		dbUtils = com.iss.access.DbAccess.create(DBManager.getDaoConfig(context));
		try {
			//获取下载记录
			DownloadInfoByBook itemInfo = dbUtils.findFirst(Selector.from(DownloadInfoByBook.class).
					where("bookID", "=", earthID).and("moduleName", "=", fileName));
			if (itemInfo != null) {
				// The record keeps its file types as one comma-separated string, so "a,b" becomes
				// {"a", "b"} before the check.
				fileDownload = BookAuthManager.isDownloaded(context, earthID, fileName, itemInfo.getFileType().split(","));
			}
		} catch (DbException e) {
			// Database errors are printed and swallowed, so the caller only sees false.
			e.printStackTrace();
		}
		return fileDownload;
	}

	@Override
	public String encode32(String data) {
		return Crypto.encode32(data);
	}

	@Override
	public String encode16(String data) {
		return Crypto.encode16(data);
	}

	@Override
	public String decode32(String data) {
		return Crypto.decode32(data);
	}

	@Override
	public String decode16(String data) {
		return Crypto.decode16(data);
	}

	@Override
	public String decodeText(String data) throws Exception {
		return Crypto.decodeText(data);
	}

	@Override // 从服务器获取用户信息
	public void fetchSystemData(final Context context, String thirdID, SystemListener listener) {
		// Returns at once, and the user data arrives later on the listener.
		SystemService.getSystemManager(context).syncSystem(thirdID, listener);
	}

	@Override
	public String getSavePath() {
		return SdkConfig.getInstance().getConfig().getSavePath();
	}

	@Override // 无用户ID时先获取用户信息，返回8003后再处理
	public void checkLogin(final Context context, final SystemListener listener) {
		// A null or empty cached user ID means a login with an empty argument has to run first.
		if (TextUtils.isEmpty(UserManager.getUser().getUserID())) {
			SystemService.getSystemManager(context).login("", new UserListener() {
				@Override
				public void onMessage(int type, String msg) {
					// Code 8003 from login lets the flow go on to unbindDevice with the caller's
					// listener, and any other code is passed straight to the caller.
					if (type == 8003) {
						BookAuthManager.unbindDevice(listener);
					} else {
						listener.onMessage(type, msg);
					}
				}
			});
		} else {
			// With a user ID already cached, the login step is skipped.
			BookAuthManager.unbindDevice(listener);
		}
	}

	@Override // 获取书籍支付状态
	public PayState getPayState(Context context, String earthID) {
		return BookAuthManager.getPayState(context, earthID);
	}

	@Override // 获取用户信息
	public FlippedjxbUser getUser(Context context) {
		// The context is unused, and the user comes from UserManager's cache.
		return UserManager.getUser();
	}

	@Override // 停止所有下载
	public void pauseAllDownloads(Context context) {
		com.iss.access.HttpUtils helper = new com.iss.access.HttpUtils();
		// When offline this does nothing, so downloads are only paused while a network is
		// available.
		if (helper.isNetworkAvailable()) {
			try {
				DownloadService.getDownloadManager(context).pauseAll();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isOnline() {
		com.iss.access.HttpUtils helper = new com.iss.access.HttpUtils();
		return helper.isNetworkAvailable();
	}

	@Override // 缓存阅读进度
	public void updateEndReadNum(Context context, int endReadNumber, String name) {
		try {
			dbUtils = com.iss.access.DbAccess.create(DBManager.getDaoConfig(context));
			// Progress is stored only when a user ID is cached, and the row is keyed by that user
			// ID plus the module name.
			if (!TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(context).getUserID())) {
				FlippedAuthInfo flippedAuthInfo = dbUtils.findFirst(Selector.from(FlippedAuthInfo.class)
						.where("userID", "=", SDKClient.getService(FlippedApi.class).getUser(context).getUserID()).and("flippedId", "=", name));
				flippedAuthInfo.setEndReadNum(endReadNumber);
				dbUtils.saveOrUpdate(flippedAuthInfo);
			}
		} catch (Exception e) {
			// Any failure is printed and swallowed, so the caller is never told whether the
			// progress was saved.
			e.printStackTrace();
		}
	}

	@Override // 获取阅读进度
	public int getEndReadNum(Context context, String name) {
		// Stays 0 when no row matches or the lookup fails, so 0 also means no recorded progress.
		int place = 0;
		dbUtils = com.iss.access.DbAccess.create(DBManager.getDaoConfig(context));
		try {
			FlippedAuthInfo flippedAuthInfo = dbUtils.findFirst(Selector.from(FlippedAuthInfo.class)
					.where("userID", "=", SDKClient.getService(FlippedApi.class).getUser(context).getUserID()).and("flippedId", "=", name));
			if (flippedAuthInfo != null) {
				place = flippedAuthInfo.getEndReadNum();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return place;
	}

	@Override // 判断本地是否有阅读权限
	public boolean hasAuthorization(Context context, String earthID) {
		// Only local records are consulted, and checkAuth asks the server.
		return BookAuthManager.hasLocalPermission(context, earthID);
	}

	@Override
	public void checkAuth(Context context, String earthID, SystemListener listener) {
		BookAuthManager.verifyOnlineAuth(context, earthID, listener);
	}

	@Override // 登录状态广播
	public void sendLoginBroadcast(Context context, Serializable ser) {
		Intent intent = new Intent();
		// Receivers registered with LocalBroadcastManager for this action find the payload under
		// the "ser" key.
		intent.setAction("com.galveren.flippedjxb.SYSTEM_LOGIN");
		intent.putExtra("ser", ser);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override // 支付状态广播
	public void sendOrderPayWithType(Context context, String earthID, Serializable ser, String bookType) {
		Intent intent = new Intent();
		// This action is shared with sendOrderPay, so receivers can't tell the two apart except by
		// whether "bookType" is present.
		intent.setAction("com.galveren.flippedjxb.ORDER_PAY");
		intent.putExtra("bookID", earthID);
		intent.putExtra("ser", ser);
		intent.putExtra("bookType", bookType);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override // 支付状态广播
	public void sendOrderPay(Context context, String earthID, Serializable ser) {
		Intent intent = new Intent();
		intent.setAction("com.galveren.flippedjxb.ORDER_PAY");
		intent.putExtra("bookID", earthID);
		intent.putExtra("ser", ser);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override // 页面关闭广播
	public void sendActivityFinish(Context context, String earthID, Serializable ser) {
		Intent intent = new Intent();
		// Carries the same "bookID" and "ser" extras as the pay broadcast under its own action.
		intent.setAction("com.galveren.flippedjxb.ACTIVITY_FINISH");
		intent.putExtra("bookID", earthID);
		intent.putExtra("ser", ser);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override // 获取在线书籍标记
	public void getOnlineMeta(String earthID, String bookPart, RequestCallBack<String> listener) {
		// The raw response string goes to the caller's RequestCallBack unchanged.
		HttpApi.getOnlineMeta(earthID, bookPart, listener);
	}

	@Override // 获取在线地址
	public void getOnlineUrl(String earthID, String bookPart, String pageNumber, RequestCallBack<String> listener) {
		HttpApi.getOnlineUrl(earthID, bookPart, pageNumber, listener);
	}

	@Override // 获取离线数据
	public void getOfflineData(String earthID, String bookPart, String pageNumber, RequestCallBack<String> listener) {
		HttpApi.getOfflineData(earthID, bookPart, pageNumber, listener);
	}

	@Override
	public String getAppId() {
		return SdkConfig.getInstance().getAboutUsUrl();
	}

	@Override
	public String getAppSecret() {
		return SdkConfig.getInstance().getQuestionUrl();
	}
	
	@Override // 设置设备唯一标示
	public void setToken(String token) {
		// The token is stored as the device ID in SdkConfig.
		SdkConfig.getInstance().setDeviceId(token);
	}

	@Override
	public void setDebugMode(boolean isDebugMode) {
		SdkConfig.getInstance().setPad(isDebugMode);
	}

	@Override  // 保存凭证
	public void saveCredentials(String appId, String appSecret, String signKey) {
		SdkConfig.getInstance().setCredentials(appId, appSecret, signKey);
	}
	
	@Override // 初始化配置信息
	public void initConfig(final FlippedjxbConfig config) {
		SdkConfig.getInstance().setConfig(config);
	}


	@Override // 保存用户信息
	public void saveUser(String userID, String thirdID) {
		// Writes both IDs into UserManager's cached user.
		UserManager.refreshUser(userID, thirdID);
	}

	@Override
	public void loadAuthStatus(Context context, SystemListener listener) {
		BookAuthManager.bindDevice(context, listener);
	}

	@Override // 是否已绑定账号
	public boolean isBound(Context context) {
		// Logs the third ID and the bound flag before returning the flag.
		Logger.getLogger("调用方").info("[本地是否绑定]UserID号："+UserManager.getUser().getThirdID()+"绑定"+UserManager.getUser().isBing());
		return UserManager.getUser().isBing();
	}

	@Override
	public void bindPhone(Context context, final PhoneBingListener listener) {
		//显示验证码弹窗
		codeDialog = new CodeDialog(context, R.style.AlertDialogStyle);
		// The dialog has three callbacks: request a code, submit the code to bind, and cancel.
		codeDialog.setListener(new CodeDialog.OnClickListener() {
			@Override
			public void onClick(String mobile) { // 发送验证码
				HttpApi.sendCode(mobile, new RequestCallBack<String>(listener) {
					@Override
					public void onSuccess(ResponseInfo<String> t) {
						try {
							// The response is JSON with a boolean "success" and a string "data".
							// On a JSONException the trace is printed and the listener gets an
							// error.
							JSONObject info = new JSONObject(t.result);
							if (info.getBoolean("success")) {
								listener.onSuccess("验证码发送成功");
							} else {
								listener.onError("验证码发送失败：" + info.getString("data"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							listener.onError("验证码发送失败：" + e.getMessage());
						}
					}

					@Override
					public void onFailure(HttpException t, String strMsg) {
						// Transport failures pass their message through without a prefix, unlike
						// the JSON failures above.
						listener.onError(strMsg);
					}
				});
			}

			@Override
			public void onPostive(String code, String mobile) { // 绑定账号
				// An empty code is rejected locally with an error, and no request is sent.
				if (!TextUtils.isEmpty(code)) {
					// A loading dialog left showing from an earlier attempt is closed so two never
					// stack.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					loadingDialog = new LoadingDialog(context);
					loadingDialog.show();
					HttpApi.bindMobile(mobile, code, new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> t) {
							// Dismissed before parsing, so the spinner closes on every reply,
							// including malformed ones.
							loadingDialog.dismiss();
							try {
								JSONObject info = new JSONObject(t.result);
								if (info.getBoolean("success")) {
									// "data" is itself a JSON string and is parsed a second time.
									// For example, data {"userId":"42"} gives userID "42".
									JSONObject jsonObject = new JSONObject(info.getString("data"));
									String userID = jsonObject.getString("userId");
									// Only the user ID changes before the cached user is saved
									// again.
									FlippedjxbUser user = UserManager.getUser();
									user.setUserID(userID);
									UserManager.saveUser(user);
									// The code dialog closes only on success, so a failed attempt
									// leaves it open for another try.
									codeDialog.dismiss();
									codeDialog = null;
									listener.onSuccess("绑定成功，请继续阅读。");
								} else {
									listener.onError("获取信息失败：" + info.getString("data"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								listener.onError("获取信息失败：" + e.getMessage());
							}
						}

						@Override
						public void onFailure(HttpException t, String strMsg) {
							loadingDialog.dismiss();
							listener.onError("验证码发送失败：" + strMsg);
						}
					});
				} else {
					listener.onError("请获取验证码!");
				}
			}

			@Override
			public void onCancle() {
				// Cancel is forwarded with no request sent.
				listener.onCancle();
			}
		});
		codeDialog.show();
	}

	// 授权确认弹窗
	@Override
	public void authorizePhone(Context context, String thirdID, final PhoneAuthListener listener) {
		// A dialog still showing from an earlier call is closed before this one replaces the
		// field.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		// The dialog shows the passed text as its message and can't be cancelled, so only its two
		// buttons close it.
		alertDialog = new AlertDialog(context).builder()
				.setMsg(thirdID).setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
					@Override
					@SensorsDataInstrumented
					public void onClick(View v) {
						// The request carries no arguments from this method.
						HttpApi.addAuth(new RequestCallBack<String>() {
							@Override
							public void onSuccess(ResponseInfo<String> t) {
								try {
									JSONObject info = new JSONObject(t.result);
									if (info.getBoolean("success")) {
										// On success the user only sees a toast, and the listener
										// is called only on the failure paths.
										FlippedjxbUtils.showToast(context, "授权成功", 0);
									} else {
										// Failure replaces the field with a new non-cancellable
										// dialog, whose OK button reports an error with an empty
										// message.
										alertDialog = new AlertDialog(context).builder()
												.setMsg("授权失败，请关闭重进！").setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
													@Override
													@SensorsDataInstrumented
													public void onClick(View v) {
														listener.onPhoneAuthError("");
														SensorsDataAutoTrackHelper.trackViewOnClick(v);
													}
												});
										alertDialog.show();
									}
								} catch (JSONException e) {
									// A reply that can't be parsed gets the same failure dialog,
									// with the exception message appended.
									alertDialog = new AlertDialog(context).builder()
											.setMsg("授权失败，请关闭重进！" + e.getMessage()).setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
												@Override
												@SensorsDataInstrumented
												public void onClick(View v) {
													listener.onPhoneAuthError("");
													SensorsDataAutoTrackHelper.trackViewOnClick(v);
												}
											});
									alertDialog.show();
								}
							}

							@Override
							public void onFailure(HttpException t, String strMsg) {
								// A transport failure shows the failure dialog with the request's
								// message appended.
								alertDialog = new AlertDialog(context).builder()
										.setMsg("授权失败，请关闭重进！" + strMsg).setCancelable(false).setPositiveButton("确定", new View.OnClickListener() {
											@Override
											@SensorsDataInstrumented
											public void onClick(View v) {
												listener.onPhoneAuthError("");
												SensorsDataAutoTrackHelper.trackViewOnClick(v);
											}
										});
								alertDialog.show();
							}
						});
						// The click is tracked after the request is sent, and the request itself
						// runs asynchronously.
						SensorsDataAutoTrackHelper.trackViewOnClick(v);
					}
				}).setNegativeButton("取消", new View.OnClickListener() {
					@Override
					@SensorsDataInstrumented
					public void onClick(View v) {
						// Choosing cancel reports the same empty error as a failed authorization.
						listener.onPhoneAuthError("");
						SensorsDataAutoTrackHelper.trackViewOnClick(v);
					}
				});
		alertDialog.show();
	}

	@Override
	public void clearUser(Context context) {
		// Clearing is done by re-initialising UserManager with the context.
		UserManager.init(context);
	}
}
