/*
 * Downloads book, dictionary and grammar files through a shared download manager (`dao`) and
 * reports progress to per-file listeners. Listeners sit in a map keyed "bookID%module#type". The
 * `dao` record key uses the same pattern, but `recordBookID` first trims the book ID, so both key
 * forms must be built the same way wherever a record is looked up. `download` checks the user
 * state, sometimes logs in, and then calls `startDownload`, which wires `dao` callbacks to the
 * listener. `resume` and `delete` act on an existing record. The `pendingKeys` flags, keyed
 * without separators, let `resume` pause a running transfer on its next progress callback.
 */
package com.galveren.flippedjxb.sdk.delete;

import android.content.Context;
import android.text.TextUtils;

import com.iss.access.exception.DbException;
import com.iss.access.exception.HttpException;
import com.iss.access.http.HttpHandler;
import com.iss.access.http.ResponseInfo;
import com.iss.access.http.callback.RequestCallBack;
import com.galveren.flippedjxb.callback.DownloadListener;
import com.galveren.flippedjxb.sdk.Help.FlippedConstans;
import com.galveren.flippedjxb.sdk.Listener.DownloadSingleFileListener;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.Listener.UserListener;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.bean.DownloadParameter;
import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.db.DownloadInfo;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.manager.DownloadManager.DownloadCallback;
import com.galveren.flippedjxb.sdk.service.DownloadService;
import com.galveren.flippedjxb.sdk.service.SystemService;
import com.galveren.flippedjxb.sdk.verify.DownloadUrlBuilder;
import com.galveren.flippedjxb.utils.FileUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DownloadManager {
  private static Logger               LOG = Logger.getLogger(DownloadManager.class);
  /**
   * Refreshed on every `getInstance` call, so the most recent context decides which download
   * manager all later calls use.
   */
  private static com.galveren.flippedjxb.sdk.manager.DownloadManager dao;
  private DecimalFormat                       SPEED_FORMAT      = new DecimalFormat("###0.00");
  private static DownloadManager              instance;
  /**
   * Looked up again inside each callback instead of being captured, so a listener registered later
   * under the same key receives the remaining events.
   */
  private ConcurrentHashMap<String, DownloadSingleFileListener> listeners         = new ConcurrentHashMap<String, DownloadSingleFileListener>();
  /**
   * Holds bookID+module+type with no separators; while a key is present, progress callbacks pause
   * the transfer instead of reporting it.
   */
  private Vector<String>                      pendingKeys       = new Vector<String>();
  private static Context                   appContext;

  /**
   * Only the first call stores `appContext` and creates the instance; later calls just replace
   * `dao`.
   */
  public static synchronized DownloadManager getInstance(Context context) {
    dao = DownloadService.getDownloadManager(context);
    if (instance == null) {
      appContext = context;
      synchronized (DownloadManager.class) {
        instance = new DownloadManager();
      }
    }
    return instance;
  }

  /**
   * Every path is the configured save root, then the encoded "bookDown" folder, then an encoded
   * subfolder, ending with a separator. For types other than GRAMMERS and DICT, the subfolder is
   * the book ID minus its last two characters, e.g. "ABC123" gives "ABC1".
   */
  private String buildSavePath(DownloadParameter parameter) {
    switch (parameter.getFileType()) {
      case GRAMMERS:

        return SdkConfig.getInstance().getConfig().getSavePath()
            + SDKClient.getService(FlippedApi.class).encode32("bookDown") + File.separator
            + SDKClient.getService(FlippedApi.class).encode32("grammers") + File.separator;

      case DICT:
        return SdkConfig.getInstance().getConfig().getSavePath()
            + SDKClient.getService(FlippedApi.class).encode32("bookDown") + File.separator
            + SDKClient.getService(FlippedApi.class).encode32("dict") + File.separator;
      default:
        return SdkConfig.getInstance().getConfig().getSavePath()
            + SDKClient.getService(FlippedApi.class).encode32("bookDown") + File.separator
            + SDKClient.getService(FlippedApi.class)
                .encode32(parameter.getBookID().substring(0, parameter.getBookID().length() - 2))
            + File.separator;
    }
  }

  /**
   * Shared by `download`, the login callback and `loginAndRetry`; the listener must already be
   * registered, because it is fetched from the map and never passed in.
   */
  private void startDownload(final DownloadParameter parameter) {

    LOG.info("[下载]用户信息：用户ID-" + UserManager.getUser().getUserID() + "  用户ID号："
        + UserManager.getUser().getThirdID());
    final String bookID = parameter.getBookID();
    String moduleName = parameter.getModuleName();
    String url = DownloadUrlBuilder.buildDownloadUrl(UserManager.getUser().getUserID(), parameter);
    String savePath = buildSavePath(parameter);

    final DownloadSingleFileListener listener = listeners.get(parameter.getBookID() + "%"
        + parameter.getModuleName() + "#" + parameter.getFileType().value());

    try {
      // Computed before the directory check, so a book ID shorter than two characters fails here,
      // before anything is created.
      String fileBookID = recordBookID(bookID);

      File itemFile = new File(savePath);
      // The readable and writable checks run only when the folder had to be created; an existing
      // folder is used as is.
      if (!itemFile.exists() && (!itemFile.mkdirs() || !itemFile.canWrite() || !itemFile.canRead())) {
        if (null != listener) { // 创建保存文件失败
          listener.onError(FlippedConstans.ERROR_CODE.FILE_CREATE_ERROR, "文件创建失败");
        }
        return;
      }

      LOG.info("[下载]文件保存路径:" + savePath);

      if (null != listener) {
        listener.onMessage("开始下载");
      }
      // The record key and the target file name share the "trimmedID%module#type" form, so the
      // file path is the save folder plus that key. The parameter travels as the user tag, and
      // each callback reads its IDs back from it.
      dao.startDownload(url, fileBookID + "%" + moduleName + "#" + parameter.getFileType().value(),
          savePath + fileBookID + "%" + moduleName + "#" + parameter.getFileType().value(), parameter.isCompel(),
          new DownloadListener(parameter) {
    		private long lastBytes =0;
            private long lastTime = 0;
    		@Override
    		public void onWaiting(){
    			super.onWaiting();
    			 DownloadSingleFileListener listener = listeners.get(((DownloadParameter) getUserTag()).getBookID() + "%"
    			          + ((DownloadParameter) getUserTag()).getModuleName() + "#" + ((DownloadParameter) getUserTag()).getFileType().value());
    					      if(listener !=null){
    					    	  listener.onDownloadWaite();
    					      }
    		}


            @Override
            public void onStart() {
            	DownloadSingleFileListener listener = listeners.get(((DownloadParameter) getUserTag()).getBookID() + "%"
                + ((DownloadParameter) getUserTag()).getModuleName() + "#" + ((DownloadParameter) getUserTag()).getFileType().value());

            	 if (null != listener) {
                     listener.onDownloadStart();
                 }
            	 // Starts the clock that the first progress callback measures elapsed time
            	 // against.
            	 lastTime = System.currentTimeMillis();
            }
            // 取消下载
            @Override
            public void onCancelled() {
              String bookID = ((DownloadParameter) getUserTag()).getBookID();
              String moduleName = ((DownloadParameter) getUserTag()).getModuleName();
              String type = ((DownloadParameter) getUserTag()).getFileType().value();

              DownloadSingleFileListener listener = listeners.get(bookID + "%" + moduleName + "#"
                  + type);
              if (listener != null) {
                listener.onPause();
              }
              // Clears a pause request from `resume` once the cancellation has happened.
              if (pendingKeys.contains(bookID + moduleName + type)) {
                pendingKeys.remove(bookID + moduleName + type);
              }
            }

            // 下载进度
            @Override
            public void onLoading(long total, long current, boolean isUploading) {
              String bookID = ((DownloadParameter) getUserTag()).getBookID();
              String moduleName = ((DownloadParameter) getUserTag()).getModuleName();
              String type = ((DownloadParameter) getUserTag()).getFileType().value();
              try {
                // When `resume` has flagged this key, progress is not reported and the record is
                // paused instead.
                if (!pendingKeys.contains(bookID + moduleName + type)) {
                  DownloadSingleFileListener listener = listeners.get(bookID + "%" + moduleName
                      + "#" + type);

                  // A -1/-1 pair that is not an upload is treated as an unzip step rather than a
                  // byte count.
                  if (!isUploading && total == -1 && current == -1) {
                    if (listener != null) {
                      listener.onUnzipProgress();
                    }
                  } else {
                	  // `lastTime` and `lastBytes` briefly hold the interval and the bytes
                	  // received in it, then return to absolute values. For example, 512000 bytes
                	  // in 500 ms gives 1000 "k/s", while 2097152 bytes in 1000 ms gives 2048,
                	  // which is over 1024 and so becomes "2.00MB/s".
                	  lastTime = System.currentTimeMillis() - lastTime;
        	            lastBytes = current - lastBytes;
        	            int kb =(int) (((lastBytes/1024.0f)/(lastTime/1000.0f)));
        	            String speed = kb+"k/s";
        	            if(kb>1024){
        	              speed = SPEED_FORMAT.format((kb/1024.0f)) +"MB/s";
        	            }
        	            lastTime = System.currentTimeMillis();
        	            lastBytes = current;

                    if (null != listener) {
                      listener.onDownloadProgress(current, total,speed);
                    }
                  }
                } else {
                  // The download record key matches the key passed to dao.startDownload.
                  DownloadInfo info = dao.findDownload(recordBookID(bookID)
                      + "%" + moduleName + "#" + type);
                  if (null != info) {
                    dao.pauseDownload(info);
                  }
                }
              } catch (DbException e) {
                e.printStackTrace();
              }
            }

            @Override
            public void onSuccess(ResponseInfo<File> responseInfo) {
              DownloadSingleFileListener listener = listeners.get(((DownloadParameter) getUserTag()).getBookID() + "%"
                  + ((DownloadParameter) getUserTag()).getModuleName() + "#" + ((DownloadParameter) getUserTag()).getFileType().value());
              // A non-null response means the transfer finished: the download is reported and the
              // listener is told that the download is done and unzipping starts. A null response
              // takes the branch that signals unzip success.
              if (responseInfo != null) {
                reportDownload((DownloadParameter) getUserTag());
               
                if (null != listener) {
                  listener.onDownloadSuccess();
                  listener.onUnzipStart();
                }
              } else {
                // When a current version was given, the stored file version is deleted and the
                // book's version info is checked again.
                if (!TextUtils.isEmpty(((DownloadParameter) getUserTag()).getCurrVersion())) {
                  BookAuthManager.deleteFileVersion(appContext, ((DownloadParameter) getUserTag()).getBookID(),
                      ((DownloadParameter) getUserTag()).getModuleName(), ((DownloadParameter) getUserTag()).getFileType().value());
                  SystemService.getSystemManager(appContext)
                      .checkVersionInfo(((DownloadParameter) getUserTag()).getBookID());
                }
                if (null != listener) {
                  listener.onUnzipSuccess();
                }
              }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
              DownloadSingleFileListener listener = listeners.get(((DownloadParameter) getUserTag()).getBookID() + "%"
                  + ((DownloadParameter) getUserTag()).getModuleName() + "#" + ((DownloadParameter) getUserTag()).getFileType().value());
              // With no registered listener, the failure is dropped entirely, including the rebind
              // retry for 444.
              if (listener != null) {
                String errorMsg = error.getMessage() + msg;
                int errorCode = error.getExceptionCode();
                // Some server codes are remapped: 401 to 9005, 9002 to 9004, and 0 to 8008, each
                // with a fixed message. 444 becomes 8005, which triggers a rebind. Codes 107, 204,
                // 203, 9006 and 9007 keep their code and the caller's message. Any other code
                // keeps its code, and the message becomes the exception text followed by the
                // caller's message.
                switch (error.getExceptionCode()) {
                  case 401:
                    errorCode = 9005;
                    msg = "unauthorized";
                    break;

                  case 444:
                    msg = "需要绑定";
                    errorCode = 8005;
                    break;
                   case 107:
                   case 204:
                   case 9006:
                   case 9007:
                	   errorCode = error.getExceptionCode();
				     break;
                  case 9002:
                    errorCode = 9004;
                    msg = "Bad sign";
                    break;
                  case 0:
                    errorCode = 8008;
                    msg = "没有网络链接";
                    break;
                  case 203:
                    errorCode = 203;
                    break;
                  default:
                    msg = errorMsg;
                    break;
                }
                // Code 8005 never reaches the listener as an error; instead the device is unbound
                // and the download starts again.
                if (errorCode == 8005) {
                  loginAndRetry(parameter);
                } else {
                  listener.onError(errorCode, msg);
                }
              }

            }
          });
    } catch (DbException e) {
      if (null != listener) {
        // A database failure while starting is reported with code 205.
        listener.onError(205, e.getMessage());
      }
    }
  }

  public void download(final DownloadParameter parameter, final DownloadSingleFileListener listener) {
    final String bookID = parameter.getBookID();
    final String moduleName = parameter.getModuleName();
    final String type = parameter.getFileType().value();
    String key = bookID + "%" + moduleName + "#" + type;
    if (null != listener) {
      // Registers the listener before any branch, because every path ends in `startDownload` or a
      // callback that looks it up by key.
      listeners.put(key, listener);
    }
    // Removes any earlier pause request so that progress from the new start is reported.
    if (pendingKeys.contains(bookID + moduleName + type)) {
      pendingKeys.remove(bookID + moduleName + type);
    }

    // Dictionary and grammar files always start at once, and so do books when no third-party ID is
    // set; no user ID check applies to them.
    if ((TextUtils.isEmpty(UserManager.getUser().getThirdID()) && parameter.getFileType() == FileType.BOOK)
        || parameter.getFileType() == FileType.DICT
        || parameter.getFileType() == FileType.GRAMMERS) {
      startDownload(parameter);
      return;
    }

    // Without a user ID, only module names containing "MODULE 1 - Unit 1" start directly. Any
    // other module needs a third-party ID, and it starts only after a login that returns 8003.
    if (UserManager.getUser().getUserID() == null
        && !parameter.getModuleName().contains("MODULE 1 - Unit 1")) {

      // Reached only for types other than BOOK, DICT and GRAMMERS, because a BOOK with an empty
      // third-party ID already returned above.
      if (TextUtils.isEmpty(UserManager.getUser().getThirdID())) {
        if (null != listener) { // 用户id号为空
          listener.onError(9008, "请设置USERID");
        }
      } else {
        LOG.info("[下载]用户登陆");

        if (null != listener) {
          listener.onMessage("正在获取用户信息");
        }
        SystemService.getSystemManager(appContext).login("",
            new UserListener(parameter) {
              @Override
              public void onMessage(int whatMsg, String response) {
                DownloadSingleFileListener listener = listeners.get(((DownloadParameter) getUserTag()).getBookID()
                    + "%" + ((DownloadParameter) getUserTag()).getModuleName() + "#"
                    + ((DownloadParameter) getUserTag()).getFileType().value());

                // 8003 is the success message that leads to a download; every other message is
                // passed to the listener as an error.
                switch (whatMsg) {
                  case 8003:
                    startDownload((DownloadParameter) getUserTag());
                    break;
                  default:
                    if (null != listener) {
                      listener.onError(whatMsg, response);
                    }
                    break;
                }
              }
            });
      }
    } else {
      startDownload(parameter);
    }
  }

  public void resume(DownloadParameter parameter, DownloadSingleFileListener listener) {
    try {
      if (null != listener) {
        listeners.put(parameter.getBookID() + "%" + parameter.getModuleName() + "#"
            + parameter.getFileType().value(), listener);
      }
      // Set before the lookup, so a progress callback that is still in flight pauses the record
      // too. If no record exists, the flag stays until `download` or a cancellation clears it.
      pendingKeys.add(parameter.getBookID() + parameter.getModuleName()
          + parameter.getFileType().value());

      DownloadInfo info = dao.findDownload(recordBookID(parameter.getBookID())
          + "%" + parameter.getModuleName() + "#" + parameter.getFileType().value());
      if (null != info) {

        // Pauses the running record; the delegate set below reacts to the cancellation that
        // follows.
        dao.pauseDownload(info); // 取消下载操作

        HttpHandler<File> handler = info.getHandler();
        if (handler != null) {
          RequestCallBack<File> callBack = handler.getRequestCallBack();
          // The delegate is installed only when the handler's callback is a `DownloadCallback`.
          // Its success and failure hooks do nothing; on cancellation it clears the pause flag and
          // reports `onPause`.
          if (callBack instanceof DownloadCallback) {
            ((DownloadCallback) callBack).setDelegate(new RequestCallBack<File>(parameter) {
              @Override
              public void onSuccess(ResponseInfo<File> responseInfo) {

              }

              @Override
              public void onFailure(HttpException error, String msg) {
              }

              @Override
              public void onCancelled() {
                super.onCancelled();
                pendingKeys.remove(((DownloadParameter) getUserTag()).getBookID() + ((DownloadParameter) getUserTag()).getModuleName()
                    + ((DownloadParameter) getUserTag()).getFileType().value());
                DownloadSingleFileListener listener = listeners.get(((DownloadParameter) getUserTag()).getBookID() + "%"
                    + ((DownloadParameter) getUserTag()).getModuleName() + "#" + ((DownloadParameter) getUserTag()).getFileType().value());
                if (null != listener) {
                  listener.onPause();
                }

              }
            });
          }
        }

      }
    } catch (DbException e) {
      DownloadSingleFileListener registered = listeners.get(parameter.getBookID() + "%"
          + parameter.getModuleName() + "#" + parameter.getFileType().value());
      if (null != registered) {
        registered.onError(205, e.getMessage());
      }
    }
  }

  /** The book ID in a record key: GRAMMERS and DICT keep it whole, as startDownload stores it. */
  private static String recordBookID(String bookID) {
    // Compares the book ID itself with the GRAMMERS and DICT type values. Any other ID loses its
    // last two characters, so it must be at least two characters long.
    if (bookID.equals(FileType.GRAMMERS.value()) || bookID.equals(FileType.DICT.value())) {
      return bookID;
    }
    return bookID.substring(0, bookID.length() - 2);
  }

  /**
   * Pauses the record, then cancels it, then removes the saved file; if no record matches, nothing
   * happens. Database errors are only printed, and no listener is told.
   */
  public void delete(DownloadParameter parameter) {
    try {
      DownloadInfo info = dao.findDownload(recordBookID(parameter.getBookID())
          + "%" + parameter.getModuleName() + "#" + parameter.getFileType().value());
      if (null != info) {
        dao.pauseDownload(info); // 取消下载操作
        dao.cancelDownload(info);
        FileUtil.removeFile(info.getFileSavePath());
      }
    } catch (DbException e) {
      e.printStackTrace();
    }
  }

  /**
   * 下载成功后上报
   */
  private void reportDownload(final DownloadParameter parameter) {
    String moduleName = parameter.getModuleName();
    // A module name equal to the configured token is reported as "base".
    if (moduleName.equals(SdkConfig.getInstance().getToken())) {
      moduleName = "base";
    }
    // With no third-party ID, the report is sent as "preview"; otherwise it uses the user ID.
    String userID = TextUtils.isEmpty(UserManager.getUser().getThirdID()) ? "preview" : UserManager
        .getUser().getUserID();

    // Only books add default units, keyed by the trimmed book ID, in the same way as the record
    // keys.
    if (parameter.getFileType() == FileType.BOOK) {
      dao.addDefaultUnits(parameter.getBookID().substring(0,
          parameter.getBookID().length() - 2));
    }

    // The report's outcome does not affect the download; both callbacks ignore it.
    HttpApi.downloadReport(userID, parameter.getBookID(), moduleName, parameter.getFileType(),
        new RequestCallBack<String>() {

          @Override
          public void onSuccess(ResponseInfo<String> responseInfo) {

          }

          @Override
          public void onFailure(HttpException exception, String msg) {
          }
        });
  }

  /**
   * Runs after a 444 failure: it unbinds the device, and on message 8003 it passes the text to the
   * listener and calls `startDownload` again with the same parameter. Any other message becomes an
   * error. The listener is looked up by key, so it must still be registered.
   */
  private void loginAndRetry(final DownloadParameter parameter) {
   BookAuthManager.unbindDevice(new SystemListener() {

      @Override
      public void onMessage(int whatMsg, Object obj) {
    	  
        DownloadSingleFileListener listener = listeners.get(parameter.getBookID() + "%"
            + parameter.getModuleName() + "#" + parameter.getFileType().value());
        switch (whatMsg) {
         case 8003:
          listener.onMessage(obj.toString());
          startDownload(parameter);
          break;
        default:
          listener.onError(whatMsg, obj.toString());
          break;
        }
      }

      @Override
      public void onUseModuleString(HashMap<String, String> moduleMap, String thirdID) {}
    });
  }

}
