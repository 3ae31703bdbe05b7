/*
 * Every IFlipped call here takes one of three shapes. The open calls all forward to notServed and
 * report the same error, getBookState answers a fixed state, and the delete and sync calls do
 * nothing and invoke none of their listeners. There are no fields and no threads, so each call
 * runs on the caller's thread and leaves nothing behind.
 */
package com.galveren.ienglish.proxy;

import android.content.Context;

import com.galveren.flippedjxb.sdk.Help.FlippedConstans;
import com.galveren.flippedjxb.sdk.Listener.DeleteSingleFileListener;
import com.galveren.flippedjxb.sdk.Listener.SynDownloadListener;
import com.galveren.flippedjxb.sdk.data.FileState;
import com.galveren.ienglish.Listener.IFlipped;
import com.galveren.ienglish.Listener.OpenListener;

import java.io.Serializable;

/**
 * Where ProxyHandler sends the calls it routes to neither FlippedFacade nor UserImpl: nothing is
 * opened, synced or deleted; an open call tells its listener that no SDK serves it (9004), and a
 * book state is UNDOWNLOAD.
 */
public class DefaultImpl implements IFlipped {

    /**
     * With a null listener the call is a silent no-op. Otherwise onError runs before the open call
     * returns, on the caller's thread, so anything the callback relies on must be ready before
     * calling. The message tells the user that the SDK is not integrated and, for non-developers,
     * to contact the app provider.
     */
    private void notServed(OpenListener listener) {
        if (listener != null) {
            listener.onError(9004, "未集成该SDK(若您不是开发者，请联系应用提供商)");
        }
    }

    @Override
    public void openBook(Context context, String BookID, OpenListener listener) {
        // These four openBook overloads ignore the book ID, open type and extra Serializable; each
        // goes straight to the error and never reports success.
        notServed(listener);
    }

    @Override
    public void openBook(Context context, String BookID, FlippedConstans.OPENBOOK_TYPE type, OpenListener listener) {
        notServed(listener);
    }

    @Override
    public void openBook(Context context, String BookID, Serializable ser, OpenListener listener) {
        notServed(listener);
    }

    @Override
    public void openBook(Context context, String BookID, FlippedConstans.OPENBOOK_TYPE type, Serializable ser, OpenListener listener) {
        notServed(listener);
    }

    @Override
    public void openSpeechByTest(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener) {
        // The speech, tape and video openers below also ignore the unit and voice names, and they
        // likewise only report the error.
        notServed(listener);
    }

    @Override
    public void openSpeechByTest(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener) {
        notServed(listener);
    }

    @Override
    public void openSpeechByPractice(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener) {
        notServed(listener);
    }

    @Override
    public void openSpeechByPractice(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener) {
        notServed(listener);
    }

    @Override
    public void openSpeechByTalk(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener) {
        notServed(listener);
    }

    @Override
    public void openSpeechByTalk(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener) {
        notServed(listener);
    }

    @Override
    public void openTape(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener) {
        notServed(listener);
    }

    @Override
    public void openTape(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener) {
        notServed(listener);
    }

    @Override
    public void openVideo(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener) {
        notServed(listener);
    }

    @Override
    public void openVideo(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener) {
        notServed(listener);
    }

    @Override
    public FileState getBookState(Context context, String BookID) {
        // The state is the same for every book ID, so a caller sees any book as not downloaded
        // rather than getting null.
        return FileState.UNDOWNLOAD;
    }

    /**
     * No file is removed and the listener is never called, so a caller waiting for its delete
     * callback receives none.
     */
    @Override
    public void DeleteFlippedResource(Context context, String BookID, DeleteSingleFileListener listener) {
    }

    @Override
    public void DeleteFlippedResource(Context context, String BookID) {
    }

    @Override
    public void DeleteFlippedResource(Context context, String BookID, String DownloadURL, DeleteSingleFileListener listener) {
    }

    @Override
    public void DeleteFlippedResource(Context context, String BookID, String DownloadURL) {
    }

    /**
     * Syncing does nothing here, and syncDownloadInfo below never calls its SynDownloadListener
     * either.
     */
    @Override
    public void syncBookInfo(Context context, String BookID) {
    }

    @Override
    public void syncDownloadInfo(Context context, SynDownloadListener listener) {
    }
}
