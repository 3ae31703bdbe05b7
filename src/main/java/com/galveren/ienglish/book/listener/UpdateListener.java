package com.galveren.ienglish.book.listener;

import com.galveren.ienglish.book.type.SpeechReadMode;

/**
 * What the book's pages, its original-text panel and its music bar ask of the book screen.
 */
public interface UpdateListener {

    /** Shows the music bar playing uri, or hides it (isPlay false). */
    public void onClickMusic(boolean isPlay, String uri);

    /** Shows message in the original-text panel; null hides the panel. */
    public void showYuanWen(String message);

    /**
     * Downloads one unit of the book unitID names (the book the download dialog asks for);
     * isShowTips first says that its files are missing.
     */
    public void downloadModule(String unitID, String moduleName, boolean isShowTips);

    public void BuyBook();

    public void downloadBook();

    /** A reading event; see SpeechReadMode. */
    public void SpeechControl(SpeechReadMode mode, String data);

    /** Checks online whether this book may be read beyond its free unit. */
    public void checkAuth();

    public void useLogin();

    /** The unit is not part of what was bought for bookID. */
    public void needBuy(String bookID);
}
