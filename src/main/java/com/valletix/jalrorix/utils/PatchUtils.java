package com.valletix.jalrorix.utils;

/**
 * 调用so库libpatch.so中的方法
 */

public class PatchUtils {
    static {
        System.loadLibrary("patch");
    }

    /**
     * @param oldPath  旧的Apk文件路径
     * @param patch    Patch文件路径
     * @param newPath  合成后新的Apk安装包路径
     */
    public static native int applyPatch(String oldPath, String patch, String newPath);
}
