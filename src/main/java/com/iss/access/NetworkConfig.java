package com.iss.access;

/**
 * 网络使用设置。
 */
public class NetworkConfig {

    private boolean wifiOnly = true;

    /**
     * @return 是否只在 WiFi 下下载（默认是）
     */
    public boolean isWifiOnly() {
        return wifiOnly;
    }
}
