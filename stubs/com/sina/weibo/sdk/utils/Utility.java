/* Stand-in for the old Weibo share SDK's Utility (com.sina.weibo.sdk.utils, not served): a new unique id. */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
