/*
 * Callback for a chosen video, identified either by its list position or by its Uri, each time
 * with a request id.
 */
package com.jalrorix.commonlib.listener;

import android.net.Uri;

public interface VideoChooseListener {
	
	/** 
	 * 按序号选择视频
	 */
	public void onChoose(int currVideoPosition,String currVideoRequestId);


    /**
     * 按 Uri 选择视频
     */
	public void onChoose(Uri videoUri,String currVideoRequestId);
}
