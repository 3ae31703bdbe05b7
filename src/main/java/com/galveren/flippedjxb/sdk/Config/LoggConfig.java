/*
 * Sets up log4j to write both to logcat and to a file named flippedSDK.log in the SDK storage
 * directory. The root level is off, so only org.apache loggers at INFO or above get through. The
 * file rolls at 5 MB and keeps one backup. SdkConfig must already hold a storage path before this
 * runs.
 */
package com.galveren.flippedjxb.sdk.Config;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import com.galveren.flippedjxb.sdk.delete.SdkConfig;

import java.io.File;

import org.apache.log4j.Level;

public class LoggConfig {
	public static void configure() {
		LogConfigurator lc = new LogConfigurator();
		lc.setFileName(SdkConfig.getInstance().getStoragePath()+ File.separator+"flippedSDK.log");
		lc.setRootLevel(Level.OFF);
		lc.setLevel("org.apache", Level.INFO);
		lc.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
		lc.setLogCatPattern("%m%n");
		lc.setMaxFileSize(5 * 1024 * 1024L);
		lc.setMaxBackupSize(1);
		lc.setImmediateFlush(true);
		lc.setUseLogCatAppender(true);
		lc.setUseFileAppender(true);
		lc.setResetConfiguration(true);
		lc.setInternalDebugging(false);
		lc.configure();
	}
}
