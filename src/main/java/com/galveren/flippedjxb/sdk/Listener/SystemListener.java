package com.galveren.flippedjxb.sdk.Listener;

import java.util.HashMap;

/**
 * 系统消息回调。code 见 FlippedConstans.ERROR_CODE：8004 有无更新、8005 是否需要绑定设备、
 * 8006 是否有阅读权限时 obj 为 Boolean，其他 code 时 obj 为说明文字。
 */
public interface SystemListener {

    void onMessage(int code, Object obj);

    /**
     * @param moduleMap  模块名 -> 该模块可用的文件类型（逗号分隔）
     * @param fileTypes  全书用到的文件类型（逗号分隔）
     */
    void onUseModuleString(HashMap<String, String> moduleMap, String fileTypes);
}
