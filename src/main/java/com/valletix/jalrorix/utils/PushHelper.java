/*
 * Sends JPush alias and tag requests, one at a time behind the public busy flag, each tagged with
 * the next value of a shared sequence counter that starts at 1. Nothing in these methods clears
 * busy, so after one request every later call is skipped until busy is set back to false.
 */
package com.valletix.jalrorix.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.jalrorix.util.FileNameUtils;
import com.jalrorix.util.Logger2;
import com.jalrorix.util.PrefUtils;

import java.util.Set;

public class PushHelper {
    public static boolean busy;
    private static int sequence = 1;

    /**
     * The alias is sent as its md5 hash and skipped when that hash equals the saved
     * alias_operator_result; a null alias is hashed as the text null.
     */
    public static void setAlias(Context context, String alias) {
        String operator_result = PrefUtils.getString(context, "alias_operator_result", null);
        String new_alias = FileNameUtils.md5(String.valueOf(alias));
        if (!busy && !new_alias.equals(operator_result)) {
            busy = true;
            JPushInterface.setAlias(context, sequence++, new_alias);
            Logger2.info("setAlias: "+new_alias);
        }
    }

    /**
     * Deletes only when a saved alias_operator_result exists.
     */
    public static void deleteAlias(Context context) {
        String operator_result = PrefUtils.getString(context, "alias_operator_result", null);
        if (!busy && !TextUtils.isEmpty(operator_result)) {
            busy = true;
            JPushInterface.deleteAlias(context, sequence++);
            Logger2.info("deleteAlias");
        }
    }

    public static void setTags(Context context, Set<String> tags){
        if (!busy) {
            busy = true;
            JPushInterface.setTags(context, sequence++, tags);
            Logger2.info("setTags");
        }
    }
}
