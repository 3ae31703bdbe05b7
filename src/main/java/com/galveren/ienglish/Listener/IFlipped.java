package com.galveren.ienglish.Listener;

import android.content.Context;

import com.galveren.flippedjxb.sdk.Help.FlippedConstans;
import com.galveren.flippedjxb.sdk.Listener.DeleteSingleFileListener;
import com.galveren.flippedjxb.sdk.Listener.SynDownloadListener;
import com.galveren.flippedjxb.sdk.data.FileState;

import java.io.Serializable;

/**
 * The SDK entry interface, called through the proxy from ProxyFactory. ProxyHandler routes calls
 * by method name: names containing "open" or "Delete", "BookState", and "sync" go to
 * FlippedFacade. Renaming a method here can therefore send it to another implementation. The open
 * methods report failures through OpenListener.onError and do not throw. The codes are 9005 for a
 * null context, 9006 for an empty BookID, 9007 for a book that is not downloaded (openBook only),
 * 9013 for a missing permission, and 9004 for an activity class that is not present. getBookState,
 * syncBookInfo and syncDownloadInfo throw IllegalArgumentException on null input instead.
 * Overloads without a type use OPENBOOK_TYPE.FULL, and overloads without ser pass null.
 */
public interface IFlipped {


    /**
     * 跳转到书籍
     *
     * @param context
     * @param BookID
     * @param listener  默认为：FlippedConstans.OPENBOOK_TYPE.FULL
     */
    public void openBook(Context context, String BookID, OpenListener listener);

    /**
     * 跳转到书籍
     *
     * @param context
     * @param BookID
     * @param type：调转类型
     * @param listener
     */
    public void openBook(Context context, String BookID, FlippedConstans.OPENBOOK_TYPE type, OpenListener listener);

    /**
     * 跳转到书籍
     *
     * @param context
     * @param BookID
     * @param ser
     * @param listener
     */
    public void openBook(Context context, String BookID, Serializable ser, OpenListener listener);

    /**
     * @param context
     * @param BookID
     * @param type     调转类型
     * @param ser
     * @param listener
     */
    public void openBook(Context context, String BookID, FlippedConstans.OPENBOOK_TYPE type, Serializable ser, OpenListener listener);

    /**
     * 测语音
     *
     * @param context
     * @param BookID
     * @param ModuleName:模块名称
     * @param VoiceName
     * @param listener
     */
    public void openSpeechByTest(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener);


    /**
     * @param context
     * @param BookID
     * @param ModuleName:模块名称
     * @param VoiceName
     * @param ser
     * @param listener
     */
    public void openSpeechByTest(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener);


    /**
     * 练口语
     *
     * @param context
     * @param BookID
     * @param ModuleName：模块名称
     * @param VoiceName
     * @param listener
     */
    public void openSpeechByPractice(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener);

    /**
     * @param context
     * @param BookID
     * @param ModuleName：模块名称
     * @param VoiceName
     * @param ser
     * @param listener
     */
    public void openSpeechByPractice(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener);

    /**
     * 角色朗读
     *
     * @param context
     * @param BookID
     * @param ModuleName：模块名称
     * @param VoiceName
     * @param listener
     */
    public void openSpeechByTalk(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener);

    /**
     * @param context
     * @param BookID
     * @param ModuleName：模块名称
     * @param VoiceName
     * @param ser
     * @param listener
     */
    public void openSpeechByTalk(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener);

    /**
     * 录音
     *
     * @param context
     * @param BookID
     * @param ModuleName：模块名称
     * @param VoiceName
     * @param listener
     */
    public void openTape(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener);

    /**
     * @param context
     * @param BookID
     * @param ModuleName：模块名称
     * @param VoiceName
     * @param ser
     * @param listener
     */
    public void openTape(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener);


    /**
     * 看视频的接口
     *
     * @param context
     * @param BookID
     * @param ModuleName：模块名称
     * @param VoiceName
     * @param listener
     */
    public void openVideo(Context context, String BookID, String ModuleName, String VoiceName, OpenListener listener);

    /**
     * @param context
     * @param BookID
     * @param ModuleName：模块名称
     * @param VoiceName
     * @param ser
     * @param listener
     */
    public void openVideo(Context context, String BookID, String ModuleName, String VoiceName, Serializable ser, OpenListener listener);


    /**
     * 获取翻转课堂书籍状态
     *
     * @param context
     * @param BookID
     * @return
     */
    public FileState getBookState(Context context, String BookID);


    /**
     * 删除书籍
     *
     * @param context
     * @param BookID
     * @param listener
     */
    public void DeleteFlippedResource(Context context, String BookID, DeleteSingleFileListener listener);

    /**
     * 删除书籍
     *
     * @param context
     * @param BookID
     */
    public void DeleteFlippedResource(Context context, String BookID);

    /**
     * 删除单个文件
     *
     * @param context
     * @param BookID
     * @param DownloadURL (下载路径)
     * @param listener
     */
    public void DeleteFlippedResource(Context context, String BookID, String DownloadURL, DeleteSingleFileListener listener);

    /**
     * 删除单个文件
     *
     * @param context
     * @param BookID
     * @param DownloadURL (下载路径)
     */
    public void DeleteFlippedResource(Context context, String BookID, String DownloadURL);


    /**
     * 同步书籍信息
     *
     * @param BookID
     */
    public void syncBookInfo(Context context, String BookID);

    //同步下载信息
    public void syncDownloadInfo(Context context, SynDownloadListener listener);

}
