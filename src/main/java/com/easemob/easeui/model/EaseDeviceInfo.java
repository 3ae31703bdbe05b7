/*
 * Holds a device description read from JSON: three nested sections, each a plain holder of string
 * fields with getters and no setters, so values arrive only through reflective reading such as
 * Gson's. The field names match the JSON keys in snake case, so renaming a field changes which key
 * fills it.
 */
package com.easemob.easeui.model;

/**
 * The device's description as CommonUtils.getDeviceInfo gives it in JSON, read by Gson: the
 * hardware, app_env and sys_env sections.
 */
public class EaseDeviceInfo {
    /**
     * A section stays null when its key is absent from the JSON, so callers check before reading
     * into it.
     */
    private Hardware hardware;
    private AppEnv app_env;
    private SysEnv sys_env;

    public Hardware getHardware() {
        return hardware;
    }

    public AppEnv getApp_env() {
        return app_env;
    }

    public SysEnv getSys_env() {
        return sys_env;
    }

    public static class Hardware {
        private String brand;
        private String model;
        private String resolution;
        private String storage;
        private String memory;

        public String getBrand() {
            return brand;
        }

        public String getModel() {
            return model;
        }

        public String getResolution() {
            return resolution;
        }

        public String getStorage() {
            return storage;
        }

        public String getMemory() {
            return memory;
        }
    }

    public static class AppEnv {
        /**
         * Sizes and the version code are kept as text, as the JSON gives them; nothing here
         * converts units.
         */
        private String cache_size;
        private String app_version;
        private String app_version_code;
        private String app_channel;

        public String getCache_size() {
            return cache_size;
        }

        public String getApp_version() {
            return app_version;
        }

        public String getApp_version_code() {
            return app_version_code;
        }

        public String getApp_channel() {
            return app_channel;
        }
    }

    public static class SysEnv {
        private String os_name;
        private String os_version;
        private String network;

        public String getOs_name() {
            return os_name;
        }

        public String getOs_version() {
            return os_version;
        }

        public String getNetwork() {
            return network;
        }
    }
}
