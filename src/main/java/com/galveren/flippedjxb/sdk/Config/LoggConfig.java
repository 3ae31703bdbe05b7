package com.galveren.flippedjxb.sdk.Config;

import a.a.a.a.a.b_2;

import com.galveren.flippedjxb.sdk.delete.SdkConfig;

import java.io.File;

import org.apache.log4j.Level;

public class LoggConfig {
	public static void configure() {
		b_2 lc = new b_2();
		// The log file is flippedSDK.log, directly under the SDK storage path.
		lc.c(SdkConfig.getInstance().getStoragePath()+ File.separator+"flippedSDK.log");
		lc.a(Level.OFF);
		lc.a("org.apache", Level.INFO);
		lc.a("%d %-5p [%c{2}]-[%L] %m%n");
		lc.b("%m%n");
		// 5 * 1024 * 1024 = 5,242,880.
		lc.a(5 * 1024 * 1024L);
		lc.a(1);
		lc.a(true);
		lc.c(true);
		lc.b(true);
		lc.d(true);
		lc.e(false);
		lc.a();
	}
}
