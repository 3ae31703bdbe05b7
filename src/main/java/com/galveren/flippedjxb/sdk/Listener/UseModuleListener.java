package com.galveren.flippedjxb.sdk.Listener;

import java.util.LinkedHashMap;

/**
 * 书本可用模块回调。
 */
public interface UseModuleListener {

    /**
     * @param moduleMap 模块名 -> 该模块可用的文件类型（逗号分隔），按服务器顺序
     * @param fileTypes 全书用到的文件类型（逗号分隔）
     */
    void onUseModuleString(LinkedHashMap<String, String> moduleMap, String fileTypes);

    void onError(int code, String message);
}
