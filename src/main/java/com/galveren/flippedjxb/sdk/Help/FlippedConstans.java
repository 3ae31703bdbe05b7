/*
 * Groups the SDK's shared constants into nested interfaces: numeric result codes sent to
 * listeners, broadcast action strings, full activity class names, delete and download type tags,
 * app source tags, a book open mode enum and the default free module name. Fields declared in an
 * interface are implicitly public, static and final, so the explicit modifiers change nothing.
 * Callers compare against these values directly, so changing a string or number changes what every
 * sender and receiver must agree on.
 */
package com.galveren.flippedjxb.sdk.Help;

/**
 * SDK常量类
 */
public class FlippedConstans {

    /**
     * SDK使用错误码
     */
    public interface ERROR_CODE {
        /**
         * 用户信息有误
         */
        public static final int USER = 8001;
        /**
         * 业务异常
         */
        public static final int SERVICE_ERROR = 8002;
        /**
         * 业务处理成功
         */
        public static final int SERVICE_SUCCESS = 8003;
        /**
         * 更新状态
         */
        public static final int UPDATE = 8004;
        /**
         * 没有锁定设备
         */
        public static final int BING_DEVICE = 8005;
        /**
         * 认证错误
         */
        public static final int AUTH = 8006;
        /**
         * 该设备未被当前用户绑定
         */
        public static final int PHONE_AUTH = 8007;
        /**
         * 网络异常
         */
        public static final int NETWORKTYPE_INVALID = 8008;
        /**
         * 设备时间错误
         */
        public static final int SYSTEM_TIME = 8009;
        /**
         * 绑定设备错误
         */
        public static final int BING_ERROR = 8010;
        /**
         * 绑定设备成功
         */
        public static final int BING_SUCCESS = 8011;
        /**
         * The error codes form two ranges, 8001 to 8011 and 9001 to 9013. The second range is not
         * declared in numeric order, since 9001 and 9002 come near the end, but no value in either
         * range repeats, so callers can switch on them.
         */
        public static final int PHONE_ERROR = 9003;
        /**
         * SDK 错误
         */
        public static final int SDK_ERROR = 9004;
        /**
         * 上下文为空
         */
        public static final int CONTEXT_NULL = 9005;
        /**
         * 书本对象为空
         */
        public static final int BOOK_NULL = 9006;
        /**
         * 文件对象为空
         */
        public static final int FILE_NULL = 9007;
        /**
         * 用户ID为空
         */
        public static final int USERID_NULL = 9008;
        /**
         * 手机存储禁止
         */
        public static final int PATH_ENABLE = 9009;
        /**
         * 文件创建失败
         */
        public static final int FILE_CREATE_ERROR = 9010;
        /**
         * 文件删除失败
         */
        public static final int FILE_DELETE_ERROR = 9011;
        /**
         * 签名错误
         */
        public static final int BAD_SIGN = 9002;
        /**
         * 密钥参数错误
         */
        public static final int APP_LOST = 9001;
        /**
         * 文件是不可读的
         */
        public static final int NO_READ = 9012;
        /**
         * 文件是不可写的
         */
        public static final int NO_WRITE = 9013;
    }

    /**
     * SDK操作系统Action
     */
    public interface SYSTEM_ACTION {
        /**
         * IENGLISH系统退出广播
         */
        public static final String ACTIVITY_FINISH = "com.galveren.flippedjxb.ACTIVITY_FINISH";
        /**
         * IENGLISH消息广播
         */
        public static final String SYSTEM_MESSAGE = "com.galveren.flippedjxb.SYSTEM_MESSAGE";
        /**
         * IENGLISH支付结果广播
         */
        public static final String ORDER_PAY = "com.galveren.flippedjxb.ORDER_PAY";
        /**
         * 登录广播
         */
        public static final String SYSTEM_LOGIN = "com.galveren.flippedjxb.SYSTEM_LOGIN";
        /**
         * Every action string starts with com.galveren.flippedjxb., so a sender and a receiver must use
         * the identical full string.
         */
        public static final String SPEND_TIME = "com.galveren.flippedjxb.SPEND_TIME";
    }

    /**
     * SDK操作Activity_name
     */
    public interface ACTIVITY_NAME {
        /**
         * 电子书页面
         */
        public static final String BOOK_ACTIVITY = "com.galveren.ienglish.book.activity.BookContentActivity";
        /**
         * 视频播放页面
         */
        public static final String VIDEO_ACTIVITY = "com.galveren.ienglish.video.activity.VideoListActivity";
        /**
         * 听说界面
         */
        public static final String SPEECH_ACTIVITY = "com.galveren.ienglish.speech.activity.SpeechActivity";
        /**
         * Activity names are full class names under com.galveren.ienglish, unlike the broadcast
         * actions, which use the com.galveren.flippedjxb prefix. Each string has to match its
         * target class exactly when it is used to start that class.
         */
        public static final String TAPE_ACTIVITY = "com.galveren.ienglish.recorde.ListenTapeActivity";
        /**
         * 手机端看视频
         */
        public static final String WATCH_VIDEO_ACTIVITY = "com.galveren.ienglish.video.activity.WatchVideoActivity";
        /**
         * 5D角色扮演配音
         */
        public static final String ROLE_LIST_ACTIVITY = "com.galveren.ienglish.speech.activity.VideoListActivity";
        /**
         * 5D角色界面
         */
        public static final String ROLE_ACTIVITY = "com.galveren.ienglish.speech.activity.RoleTalkChoicesActivity";
        /**
         * ROLE_LIST_ACTIVITY and VIDEO_ACTIVITY share the simple name VideoListActivity but sit in
         * different packages, so only the full string tells them apart.
         */
        public static final String WORD_ACTIVITY = "com.galveren.ienglish.speech.activity.WordsActivity";
    }

    /**
     * DELETE TYPE
     */
    public interface DELETE_TYPE {
        /**
         * 删除书本包内文件
         */
        int DELETE_SPEECH = 1;
        /**
         * 删除书本
         */
        int DELETE_BOOK = 2;
    }

    /**
     * 下载类型
     */
    public interface DOWNLOAD_ACTION {
        /**
         * 其他下载
         */
        public static final String DOWNLOAD_ORTHER = "downloadByOther";
        /**
         * 下载书本
         */
        public static final String DOWNLOAD_BOOK = "downloadByBook";
        /**
         * 下载更新文件
         */
        public static final String DOWNLOAD_UPDATE = "downloadByUpdate";
    }

    /**
     * 应用APP标识
     */
    public interface AGENT_SOURCE {
        /**
         * SDK所属APP
         */
        public static final String app = "jxb";
        /**
         * app and JXB hold identical text, so a tag of jxb equals either constant.
         */
        public final static String JXB = "jxb";
        public final static String HENAN = "henan";
        /**
         * This is a compile-time constant, so its value is inlined into the code that reads it,
         * and that code must be rebuilt when it changes.
         */
        public final static boolean debug = false;
    }

    /**
     * Unlike the other groups, this is an enum, so the open mode is type checked rather than
     * passed as a raw int or string.
     */
    public enum OPENBOOK_TYPE {
        /**
         * 简版电子书
         */
        SIMPLE,
        /**
         * 收费电子书
         */
        FULL;
    }

    /**
     * The free module is given as a single display string, spaces and hyphen included, rather than
     * as a numeric id.
     */
    public interface FREE_MODULE {
        /**
         * 默认免费Module
         */
        public static final String moduleName = "MODULE 1 - Unit 1";
    }
}
