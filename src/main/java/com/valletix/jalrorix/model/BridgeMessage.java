/*
 * A passive data holder for one message passing between a web page and native code. Each message
 * carries a command or action value and whichever of the many optional fields that command uses.
 * The class has no logic. Its public static final strings are the values that command, action,
 * operation, mode and template can hold. Nearly every field can be unset: Strings, arrays, lists
 * and nested objects are null and primitives are zero unless an initializer below gives another
 * default. So a reader of any field must handle the unset case itself.
 */
package com.valletix.jalrorix.model;

import com.easemob.easeui.domain.OrderMessageEntity;
import com.jalrorix.commonlib.model.OssToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalrorix.gensee.bean.AudioLiveBean;

public class BridgeMessage {

    /**
     * Command values are compared as exact strings. Most are lowercase, but a few are mixed-case
     * (scanQRCode, wxoauthReq, wxpayReq), so changing the case of a value breaks any match against
     * it.
     */
    public static final String CMD_LOGINSTATUS = "loginstatus";
    public static final String CMD_WORKSUPLOAD = "worksupload";
    public static final String CMD_AUDIOSCORE = "audioscore";
    public static final String CMD_OPEN_VIEW = "openview";
    public static final String CMD_CLOSE_VIEW = "closeview";
    public static final String CMD_REFRESH_VIEW = "refreshview";
    public static final String CMD_COMMIT_WORK = "commitwork";
    public static final String CMD_MODIFY_WORK = "modifywork";
    public static final String CMD_MENU_CONTROL = "menucontrol";
    public static final String CMD_VIDEO_PLAY = "videoplay";
    public static final String CMD_PLAYAUDIO = "playaudio";
    public static final String CMD_PLAYCONTROL = "playcontrol";
    public static final String CMD_PLAYOPERATE = "playoperate";
    public static final String CMD_NOTIFICATION = "notify";
    public static final String CMD_CLEAR_NOTIFICATION = "clear_notify";
    public static final String CMD_HIDE_AUDIOSCORE = "hideaudioscore";
    public static final String CMD_IMG_UPLOAD = "imgpathupload";
    public static final String CMD_TITLE_CHANGED = "titlechanged";
    public static final String CMD_APP_ACTION = "app_action";
    public static final String CMD_PLAY_INFO = "notify_play_info";
    public static final String CMD_QUERY_SYSTEM_MESSAGE = "querysys";

    public static final String CMD_DOWNLOAD = "download";
    public static final String CMD_CHECK_PAY = "query_support_pay";
    /**
     * The value here is "alipay" even though the constant is named CMD_PAY. Code that checks
     * CMD_PAY matches only that string.
     */
    public static final String CMD_PAY = "alipay";

    public static final String CMD_PAYSUCCESS = "paysuccess";
    public static final String CMD_GET_WXSHARE_CONTENT = "wxshare";
    public static final String CMD_BACK_CONTROL = "backcontrol";
    public static final String CMD_PLAY_BG_MUSIC = "play_background_audio";
    public static final String CMD_CONTROL_BG_MUSIC = "control_background_audio";
    public static final String CMD_PLAY_SOUND = "play_effect_audio";
    public static final String CMD_IMGUPLOAD = "imgupload";
    public static final String CMD_APP_DOWNLOAD = "app_download";
    public static final String CMD_APP_BOOKDOWN = "app_bookdown";
    public static final String CMD_APP_SIGN = "appsign";
    public static final String CMD_HIDE_INTERRUPT = "hideview";
    public static final String CMD_QUERY_VIEW_CONFIG = "query_view_config";
    public static final String CMD_SAVE_VIEW_CONFIG = "view_config";
    /**
     * SHARE, and SHARE_FRIEND, SHARE_TIMELINE and SETTING below, have no CMD_ prefix but sit in
     * the same set of command strings.
     */
    public static final String SHARE = "share";
    public static final String CMD_QUERY_CONFIG = "query_user_config";
    public static final String CMD_SAVE_CONFIG = "user_config";
    public static final String GET_GRP_UNREAD = "get_grp_unread";
    public static final String GET_ANONYMOUSID = "get_anonymousId";
    public static final String CMD_SET_PUSH_TAG = "set_push_tag";
    public static final String CMD_UNREGISTER = "unregister";
    public static final String CMD_REGTOKEN = "regtoken";
    /**
     * The value is "register". CMD_REGTOKEN and CMD_UNREGISTER above are separate commands with
     * their own values.
     */
    public static final String CMD_REGISER = "register";
    public static final String CMD_IMG_CHOOSE = "imgchoose";
    public static final String CMD_REFRESH_HTML = "refresh_html";


    public static final String CMD_FRIEND_MESSAGE = "friend_message"; //发送好友消息
    public static final String SHARE_FRIEND = "sharefriend";
    public static final String SHARE_TIMELINE = "sharetimeline";
    public static final String SETTING = "setting";
    public static final String CMD_LBS = "getcurposition";

    public static final String CMD_CS_MESSAGE = "cs_message";
    public static final String CMD_QUERY_CSMSG = "query_csmsg";
    public static final String CMD_SCANNER = "scanQRCode";

    public static final String CMD_MESSAGE = "message";
    public static final String CMD_PHOTO = "view_photos";
    public static final String CMD_CONTEXT = "context";

    public static final String CMD_WX_AUTH = "wxoauthReq";
    public static final String CMD_WX_PAY = "wxpayReq";

    /**
     * Operation values for the operation field.
     */
    public static final String OP_PLAY = "play";
    public static final String OP_PAUSE = "pause";
    public static final String OP_STOP = "stop";
    public static final String OP_HIDE = "hide";
    public static final String OP_SHOW = "show";

    /**
     * Region names; the class itself does not say which field holds them.
     */
    public static final String REGION_MAIN = "main";
    public static final String REGION_POPUP = "popup";

    /**
     * Mode values, such as for the mode field; MODE_FULL is "full" and MODE_SIMPLE is "simple".
     */
    public static final String MODE_FULL = "full";
    public static final String MODE_CLICK_READ = "clickread";
    public static final String MODE_WORD_READ = "wordread";
    public static final String MODE_SIMPLE = "simple";
    public static final String OPEN_MARKET = "open_market";

    /**
     * Template values; TEMPLATE_AUDIO differs from CMD_PLAYAUDIO, which is "playaudio".
     */
    public static final String TEMPLATE_VIDEO = "video";
    public static final String  TEMPLATE_AUDIO = "audio";

    /**
     * The empty constructor leaves every field at its Java default or its initializer below, such
     * as max_upload 1, repeats 1, volume 1.0f, enginetype "offline_xs" and hidden 1.
     */
    public BridgeMessage(){}

    /**
     * Three separate slots that can name what to do. Nothing here copies between them, so a
     * handler must read the one its sender fills.
     */
    public String command;
    public String action;
    public String operation;


    public String id;
    public String which;

    public String type;

    public String content_type;
    public String content;

    public String user_id;
    public String page_no;
    public String brief; //书籍的简介
    public String mode;
    /**
     * bookid and book_id are distinct fields with no link between them; the same holds for userid
     * and user_id, and for head_image and head_img further down.
     */
    public String bookid;
    public String book_id;
    public String file_size;
    public String file_url;
    public String download_url;

    public String user_auth;
    public String localpath;
    public String app_name;
    public String userid;
    public String work_name;
    public String audio_model_img;

    public String domain;
    /**
     * Image arrays may be null or of different lengths; the class does not keep them aligned by
     * index.
     */
    public String thumbnail[];
    public String original_pic[];
    public String large_pic[];
    public String platform;
    /**
     * Both default to 0 when unset, so a zero size means "not given" as much as "empty".
     */
    public int width,height;
    public String mediatype;
    public String transcribe;
    public String url;
    public String dest_view_name;
    public String message;
    public String hls;
    public String mp4;

    public String resolution;
    public String activityid;
    public String advance;
    public String[] images;
    public String submiturl;
    public String parameters;
    public String thumburl;
    public String playurl;
    public String m3u8url;
    public String status;
    public boolean hide_native_guide;   //是否隐藏原生红色导购条

    public String check_url;
    public String presenter_nick, live_model, webcast_id, sessionid, room_number, nick_name;
    public long size;

    //直播相关参数
    public String live_id;
    public int oral_test_ready;
    public String group_name, service_type, pic_url, begintime, endtime;
    public String join_permission;

    /**
     * Typed as HashMap rather than Map, so only HashMap instances can be assigned.
     */
    public HashMap<String, String> oauthreq;//微信登录、PAY
    public HashMap<String, String> payreq;
    public HashMap<String, String> paydata;

    /**
     * Share data can arrive nested here or flat in url_link, url_image, share_content,
     * share_friend and share_title further down. The two copies are separate.
     */
    public WxShareInfo wx_share; //url_link,share_title,share_content,url_image,share_friend
    public boolean vibrate;
    public int keeplight;
    public int lighteness;

    /**
     * Defaults to 1 rather than 0, so an unset upload limit still allows one item.
     */
    public int max_upload = 1;
    public int limit;
    public String[] message_name; //用于批量删除

    //提示
    public String title;
    public DialogInfo tip;
    public boolean recache;
    //高阶问答
    public String quick_comment_object_type;
    public List<String> attr;
    public String myorder_url;//我顶过的

    public String customer_userid;  //客服信息

    public ArrayList<PhotoViewBtnConfig> status_bar;

    public String subtype;

    /**
     * The defaults of 1 play once at full volume when a message leaves these unset.
     */
    public int repeats = 1;
    public float volume = 1;
    public boolean readsense;//是否有感知标签


    public String subtitle;

    //跳转控制参数
    public long engine_timeout;  //引擎拉起超时时间
    public boolean forcetape;   //体验时是否强制选磁带播放

    //跳转绘本
    public boolean dark;

    // 内购
    public boolean experience; //是否体验
    public String product_type; //book
    public String product_id;

    // 引擎
    public String sdkid;
    /**
     * Defaults to "offline_xs"; any other engine type must be set explicitly.
     */
    public String enginetype = "offline_xs";

    // clickread engine start pos
    public int start_pos;
    //广播类型
    public String playstatus;

    /**
     * A command constant declared among the instance fields; it belongs with the CMD_ set above.
     */
    public static final String CMD_OPEN_AUDIO_SCORE = "open_audio_score";

    public boolean auto_play;   //评分界面返回时，是否自动播放评分内容
    public boolean auto_open;

    public MenuActionInfo[] menu_action;
    /**
     * Describes one menu entry. id starts as "" rather than null. The other Strings and the
     * resource ids stay null or 0 unless set.
     */
    public static class MenuActionInfo {
        public String id = "";
        public String image;
        public String name;
        public boolean isIconStyle;
        public String action;
        public int iconResId;
        public int iconDarkResId;
        public boolean strokeStyle;
        public String backgroundcolor;
        public String foregroundcolor;

    }

    /**
     * Text for a dialog; any of its four strings can be null.
     */
    public static class DialogInfo{
        public String title;
        public String cancel;
        public String confirm;
        public String text;
    }

    //多媒体跳转相关
    public String robot_message;

    //新埋点相关
    public String object_id; //大学堂课程
    public String obj_id; //绘本

    public InterruptInfo interrupt;
    /**
     * Pairs a page address with a list of interrupt points; data may be null or empty.
     */
    public static class InterruptInfo {
        public String web_url;
        public InterruptData[] data;
    }

    public static class InterruptData{
        public long interrupt_time; //中断时间点
        public int data_id;
    }

    public int msgid;
    public int msgdot;
    public String toidentifier;
    public String view_name;
    public String name;

    public String identifier;

    public static class WxShareInfo{
        public String url_link;
        public String share_title;
        public String share_content;
        public String url_image;
        public String share_friend;
    }

    public boolean simple;

    /**
     * An explicit 0, the same as the int default.
     */
    public int myshowtype = 0;

    //儿歌大道
    public String watch_password;

    public boolean show;

    /**
     * Defaults to 1, so an unset hidden differs from an explicit 0.
     */
    public int hidden = 1;

    public int soundflag; //0: 发新词，1：发语音消息
    public int soundid;//词汇的id，用于播放语音
    public int seektime;//后台与webview通信的口令，表示语音播放的位置

    public String video_hls_url;
    public String post_url;

    public String  scene;

    public String post_title;
    public String post_content;

    /**
     * Tab configuration. selectindex defaults to 0 and nothing checks it against the length of
     * items.
     */
    public TabsInfo tabs;

    public String url_link;
    public String url_image;
    public String share_content;
    public String share_friend;
    public String share_title;
    public String share_subtitle;
    public String class_share;

    public float alpha;  //新版跳转控制表情协议，透明度
    public float template_ratio;  //新版虚化背景协议，两个模板间隔时间
    public float duration; //新版虚化背景协议，背景延迟显示或者消失时间
    public String template;

    public String im_user; //未关注公众号，需要登录环信帐号，成功后进入客服界面参数

    public String company; //请求客服所需参数-关于--在线客服

    public float topMargin;
    public float leftMargin;
    public float heightPercent;
    public float widthPercent;

    public static class TabsInfo{
        public int selectindex;
        public TabItem[] items;

        public static class TabItem{
            public String title;
            public String url;
            public String view_name;
        }
    }

    public String group_id;
    public String introduce;
    public String members_url;
    public String head_image;
    public String head_img;
    public String icon;
    public String category;
    public String changetime;
    public String region_name;
    public String refresh_url;
    public String result_page;
    public String viewurl;
    public String videoinfo;
    public String placeholder;
    public String phonenum;
    public String matchid;
    public String matchname;
    public String version;
    public String v;
    public int index;
    public int number;
    public int always_tone;
    public boolean isGame;
    public boolean screenshot;
    /**
     * Free-form string map; may be null.
     */
    public Map<String, String> maps;
    /**
     * Same entity type that PushTagDao stores in the PUSH_TAG table.
     */
    public List<PushTag> push_tags;

    public List<AudioLiveBean> vodlive;

    public OssToken parmers;

    public String ctype;

    public String pack_name; //app数据统计
    public OrderMessageEntity kefu_message;
    public MountPointInfo mount_point;
    /**
     * Prices are float, so they hold approximate values; charge_type is a separate string.
     */
    public static class MountPointInfo{
        public String article_ID;
        public String article_title;
        public String course_ID;
        public String course_title;
        public String course_subject;
        public String traning_name;
        public String periodical_litle;
        public String module;
        public float course_price;
        public float discount_price;
        public String charge_type;
    }

    public boolean evaluation; //评课cmd

}
