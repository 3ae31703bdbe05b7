/*
 * Returns the ACache rooted at the SDK storage directory, reading that path from SdkConfig on each
 * call.
 */
package com.galveren.flippedjxb.sdk.Help;

import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.flippedjxb.utils.ACache;

import java.io.File;

public class CacheHelp {
	public static ACache getmAcache() {
		return ACache.get(new File(SdkConfig.getInstance().getStoragePath()));
	}
}
