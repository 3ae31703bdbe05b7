/*
 * Stand-in for FileProvider7 (com.zhy.base.fileprovider, not served): hands a file to another app
 * through an intent, as a content uri of the support library's FileProvider from Android 7 on
 * (authority <package>.fileprovider7, declared in the manifest with res/xml/fileprovider7_paths)
 * and as a file uri before.
 */
package com.zhy.base.fileprovider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileProvider7 {

    private static Uri getUriForFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider7", file);
        }
        return Uri.fromFile(file);
    }

    /** Sets the file's uri and type on intent, letting the receiver read it (and write it if writeAble). */
    public static void setIntentDataAndType(Context context, Intent intent, String type, File file, boolean writeAble) {
        intent.setDataAndType(getUriForFile(context, file), type);
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (writeAble) intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}
