/*
 * Implements the IFlipped entry points. It checks the inputs and permissions, loads screen classes
 * by name, and starts them with the book, module and voice names as extras. Shorter overloads fill
 * in defaults and forward to the fullest form. Failures reach the OpenListener as onError with a
 * code and a message: 9005 for a null context, 9006 for an empty BookID, 9007 for a book not
 * downloaded, 9013 for a missing permission, and 9004 for an absent screen class. Book state,
 * sync, migration and deletion are handed to DownloadHelper and FlippedjxbFile.
 */
package com.galveren.ienglish.proxy;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galveren.flippedjxb.sdk.Help.FlippedConstans;
import com.galveren.flippedjxb.sdk.Listener.DeleteSingleFileListener;
import com.galveren.flippedjxb.sdk.Listener.SynDownloadListener;
import com.galveren.flippedjxb.sdk.Listener.UserListener;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.api.FlippedApiImpl;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.flippedjxb.sdk.data.FlippedjxbFile;
import com.galveren.flippedjxb.sdk.db.FlippedjxbUser;
import com.galveren.flippedjxb.sdk.download.DownloadHelper;
import com.galveren.flippedjxb.sdk.service.SystemService;
import com.galveren.flippedjxb.utils.SDKUtils;
import com.galveren.ienglish.Listener.IFlipped;
import com.galveren.ienglish.Listener.OpenListener;

import java.io.Serializable;

public class FlippedFacade implements IFlipped {

    /**
     * ProxyHandler creates a new instance by reflection on every routed call, so this no-argument
     * constructor must stay public, and no field would survive between calls.
     */
    public FlippedFacade() {

    }

    @Override
    public void openBook(Context context, String BookID, OpenListener listener) {
        // When no type is given, the book opens in FULL mode with no extra Serializable.
        openBook(context, BookID, FlippedConstans.OPENBOOK_TYPE.FULL, null, listener);
    }

    @Override
    public void openBook(Context context, String BookID, FlippedConstans.OPENBOOK_TYPE type, OpenListener listener) {
        openBook(context, BookID, type, null, listener);
    }

    @Override
    public void openBook(Context context, String BookID, Serializable ser, OpenListener listener) {
        openBook(context, BookID, FlippedConstans.OPENBOOK_TYPE.FULL, ser, listener);

    }

    @Override
    public void openBook(Context context, String BookID, FlippedConstans.OPENBOOK_TYPE type, Serializable ser, OpenListener listener) {
        // msg doubles as the error flag. It stays empty on success, and only a non-empty msg at
        // the end triggers onError.
        FlippedApiImpl flippedApi = new FlippedApiImpl();
        String msg = "";
        int errorLevel = 0;
        if (context == null) {
            msg = "上下文为空";
            errorLevel = 9005;
        } else if (TextUtils.isEmpty(BookID)) {
            msg = "BookID为空";
            errorLevel = 9006;
        } else {
            // Unlike launchActivity, openBook refuses a book that isBookDownloaded reports as
            // absent (9007), and does so before checking permissions.
            boolean isBookDownloaded = flippedApi.isBookDownloaded(context, BookID);
            if (!isBookDownloaded) {
                msg = "书本不存在";
                errorLevel = 9007;
            } else {
                msg = SDKUtils.checkPermission(context);
                if (!TextUtils.isEmpty(msg)) {
                    errorLevel = 9013;
                } else {
                    Class<?> cl = null;
                    try {
                        // The reader screen is looked up by name, so this class builds without it.
                        // The type is passed as the enum's string form in the extra named type.
                        cl = Class.forName("com.galveren.ienglish.book.activity.BookContentActivity");
                        Intent intent = new Intent(context, cl);
                        intent.putExtra("bookID", BookID);
                        intent.putExtra("ser", ser);
                        intent.putExtra("type", type.toString());
                        // Unlike the launchActivity path, the book screen starts at once, without
                        // waiting for a login.
                        context.startActivity(intent);
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } catch (ClassNotFoundException e) {
                        msg = "请集成点读类SDK(若您不是开发者，请联系应用提供商)";
                        errorLevel = 9004;
                    }
                }

            }
        }
        // This check runs once after all the branches; with a null listener the error is dropped.
        if (!TextUtils.isEmpty(msg) && listener != null) {
            listener.onError(errorLevel, msg);
        }
    }

    @Override
    public void openSpeechByTest(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener) {
        openSpeechByTest(context, BookID, ModuleName, VoiceName, null, listener);
    }

    @Override
    public void openSpeechByTest(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener) {
        String action = "com.galveren.ienglish.speech.activity.SpeechActivity";
        // An empty ModuleName falls back to MODULE 1 - Unit 1. The non-empty action text sends
        // launchActivity down its branch that adds an action extra.
        launchActivity(context, BookID, TextUtils.isEmpty(ModuleName) ? "MODULE 1 - Unit 1" : ModuleName, VoiceName, listener, "测语音", action, ser);
    }

    @Override
    public void openSpeechByPractice(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener) {
        openSpeechByPractice(context, BookID, ModuleName, VoiceName, null, listener);
    }

    @Override
    public void openSpeechByPractice(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener) {
        String action = "com.galveren.ienglish.speech.activity.SpeechActivity";
        launchActivity(context, BookID, TextUtils.isEmpty(ModuleName) ? "MODULE 1 - Unit 1" : ModuleName, VoiceName, listener, "练口语", action, ser);
    }

    @Override
    public void openSpeechByTalk(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener) {
        openSpeechByTalk(context, BookID, ModuleName, VoiceName, null, listener);
    }

    @Override
    public void openSpeechByTalk(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener) {
        // With either name empty, the list screen opens; with both names present, the role choice
        // screen opens. A null action keeps launchActivity on its branch without the action extra.
        if (TextUtils.isEmpty(VoiceName) || TextUtils.isEmpty(ModuleName)) {
            launchActivity(context, BookID, ModuleName, VoiceName, listener, null, "com.galveren.ienglish.speech.activity.VideoListActivity", ser);
        } else {
            launchActivity(context, BookID, ModuleName, VoiceName, listener, null, "com.galveren.ienglish.speech.activity.RoleTalkChoicesActivity", ser);
        }

    }

    @Override
    public void openTape(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener) {
        openTape(context, BookID, ModuleName, VoiceName, null, listener);
    }

    @Override
    public void openTape(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener) {
        launchActivity(context, BookID, ModuleName, VoiceName, listener, null, "com.galveren.ienglish.recorde.ListenTapeActivity", ser);

    }

    @Override
    public void openVideo(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener) {
        openVideo(context, BookID, ModuleName, VoiceName, null, listener);
    }

    @Override
    public void openVideo(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener) {
        // Uses the same split as openSpeechByTalk: either name empty opens the video list, and
        // both present open the watch screen.
        if (TextUtils.isEmpty(VoiceName) || TextUtils.isEmpty(ModuleName)) {
            launchActivity(context, BookID, ModuleName, VoiceName, listener, null, "com.galveren.ienglish.video.activity.VideoListActivity", ser);
        } else {
            launchActivity(context, BookID, ModuleName, VoiceName, listener, null, "com.galveren.ienglish.video.activity.WatchVideoActivity", ser);
        }
    }

    @Override
    public FileState getBookState(Context context, String BookID) {
        // These checks throw IllegalArgumentException instead of calling a listener; through
        // ProxyHandler the caller receives that exception unwrapped.
        if (BookID == null) {
            throw new IllegalArgumentException("bookID is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        FileState fileState = DownloadHelper.getFileState(context, BookID);

        return fileState;
    }


    @Override
    public void syncBookInfo(Context context, String BookID) {
        if (BookID == null) {
            throw new IllegalArgumentException("bookID is null");
        }
        // Only a user with a third ID may sync; afterLogin may then log that user in before the
        // removal runs.
        if (TextUtils.isEmpty(SDKClient.getService(FlippedApi.class).getUser(context).getThirdID())) {
            throw new IllegalArgumentException("userID is null");
        }
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        // removeDownload waits until afterLogin has the user ID, so it may run later, on the login
        // callback, rather than before this method returns.
        afterLogin(context, new Runnable() {
            @Override
            public void run() {
                DownloadHelper.removeDownload(context, BookID);
            }
        });

    }

    @Override
    public void syncDownloadInfo(Context context, SynDownloadListener synDownloadListener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Migration and its progress reports are left to DownloadHelper; only a null context is
        // rejected here.
        DownloadHelper.migrateData(context, synDownloadListener);
    }

    @Override
    public void DeleteFlippedResource(Context context, String BookID) {
        // The cast picks the listener overload. A bare null would match both the listener form and
        // the DownloadURL form and would not compile.
        DeleteFlippedResource(context, BookID, (DeleteSingleFileListener) null);
    }

    @Override
    public void DeleteFlippedResource(Context context, String BookID, DeleteSingleFileListener listener) {
        new FlippedjxbFile(BookID).deleteFile(context, 2, listener);
    }

    @Override
    public void DeleteFlippedResource(Context context, String BookID, String DownloadURL) {
        DeleteFlippedResource(context, BookID, DownloadURL, null);
    }


    @Override
    public void DeleteFlippedResource(Context context, String BookID, String DownloadURL, DeleteSingleFileListener listener) {
        // Deletes one file identified by BookID and DownloadURL; the listener is null when called
        // through the shorter overload.
        new FlippedjxbFile().deleteFile(context, BookID, DownloadURL, listener);

    }

    /**
     * Runs next once the SDK has its user's ID. A user just logged in has only a third ID, so the
     * SDK logs in first, as syncSystem does, and what a screen or the pending mark stores goes
     * under the ID the server gives. 9003 and 8007 come only after an 8003.
     */
    private static void afterLogin(Context context, final Runnable next) {
        FlippedjxbUser user = SDKClient.getService(FlippedApi.class).getUser(context);
        // next runs at once when there is no third ID to log in with, or when the user ID is
        // already known. Only otherwise does it log in with the stored token.
        if (TextUtils.isEmpty(user.getThirdID()) || !TextUtils.isEmpty(user.getUserID())) {
            next.run();
            return;
        }
        SystemService.getSystemManager(context).login(user.getToken(), new UserListener() {
            @Override
            public void onMessage(int code, String message) {
                // Every other code, including other failures, still runs next. On 9003 or 8007
                // nothing runs and no listener is told.
                if (code != 9003 && code != 8007) {
                    next.run();
                }
            }
        });
    }

    /**
     * Both the screen start and onSuccess wait for afterLogin, so onSuccess fires only after the
     * screen was started.
     */
    private static void startAfterLogin(final Context context, final Intent intent, final OpenListener listener) {
        afterLogin(context, new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }

    /**
     * 共用的跳转方法
     *
     * @param context
     * @param BookID
     */

    private void launchActivity(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener, String commen, String JumpPathActivity, Serializable ser) {
        Class<?> cl = null;
        String msg = "";
        int errorLevel = 0;
        // Checks run in the order context, BookID, permissions, so only the first failure is
        // reported. Unlike openBook, no download check is made here.
        if (context == null) {
            msg = "上下文为空";
            errorLevel = 9005;
        } else if (TextUtils.isEmpty(BookID)) {
            msg = "BookID为空";
            errorLevel = 9006;
        } else {
            msg = SDKUtils.checkPermission(context);
            if (!TextUtils.isEmpty(msg)) {
                errorLevel = 9013;
            } else if (TextUtils.isEmpty(commen)) {
                try {
                    // Class.forName throws before any login starts, so a missing screen reports
                    // 9004 at once.
                    cl = Class.forName(JumpPathActivity);
                    Intent intent = new Intent(context, cl);
                    intent.putExtra("bookID", BookID);
                    intent.putExtra("moduleName", ModuleName);
                    intent.putExtra("voiceName", VoiceName);
                    intent.putExtra("ser", ser);
                    startAfterLogin(context, intent, listener);
                } catch (ClassNotFoundException e) {
                    msg = "未集成该SDK(若您不是开发者，请联系应用提供商)";
                    errorLevel = 9004;

                }
            } else {
                try {
                    cl = Class.forName(JumpPathActivity);
                    Intent intent = new Intent(context, cl);
                    intent.putExtra("bookID", BookID);
                    intent.putExtra("action", commen);
                    intent.putExtra("voiceName", VoiceName);
                    intent.putExtra("moduleName", ModuleName);
                    intent.putExtra("ser", ser);
                    startAfterLogin(context, intent, listener);
                } catch (ClassNotFoundException e) {
                    msg = "请集成评测类SDK(若您不是开发者，请联系应用提供商)";
                    errorLevel = 9004;

                }
            }
        }
        // When startAfterLogin was reached, msg is still empty, so success is reported later by
        // the deferred runnable, not here.
        if (!TextUtils.isEmpty(msg) && listener != null) {
            listener.onError(errorLevel, msg);
        }
    }

}
