package com.valletix.jalrorix.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app configuration that /app/sysconfig returns and SysConfigTask keeps in a file: page
 * packages, startup ads, tab themes, update info, network safety checks and switches.
 */
public class SysConfig {
    public String theme_color;
    public String enginetype;
    public List<String> domain_https;
    public HashMap<String, String> httpdns;
    public List<Ad> ads;
    public List<Theme> theme;
    public AppPage app_page;
    public UpdateInfo update_info;
    public SafetyCheck safety_check;
    public boolean check_open;
    public EasemobCs easemob_cs;
    public boolean support_diff_download;
    public Map<String, Boolean> not_go_book;

    public static class Ad {
        public String img;
        public String url;
        public String monitor_url;
        public int countdown_time;
        /** Hours of the day (0-23) between which the ad may show. */
        public int start_time;
        public int end_time;
        public String expire_time;
        /** Minutes in the background after which the ad shows again. */
        public int background_time;
    }

    public static class Theme {
        public String expire_time;
        public String theme_bg;
        public List<ThemeTab> tabs;
    }

    public static class ThemeTab {
        public String web_name;
        public String normal_txt;
        public String select_txt;
        public String normal_color;
        public String select_color;
        public String normal_icon;
        public String select_icon;
        public String back_icon;
        public String select_back_icon;
    }

    public static class AppPage {
        public List<PageItem> app_new;
        public List<PageItem> app_update;
        public List<PageItem> app_delete;
    }

    public static class PageItem {
        public String page;
        public String url;
        public String version;
        public boolean force;
    }

    public static class UpdateInfo {
        public boolean has_update;
        public boolean silent;
        public boolean force_update;
        public String version;
        public String log;
        public long size;
        public String url;
        public long diff_size;
        public String diff_url;
        /** MD5 of the downloaded file (the patch when diff_url is used). */
        public String md5;
    }

    public static class SafetyCheck {
        public List<DomainCheck> domain_ck;
        public List<FileCheck> html_ck;
        public List<FileCheck> static_ck;
    }

    public static class DomainCheck {
        public String domain;
        public String ip;
    }

    public static class FileCheck {
        public String url;
        public String md5;
    }

    public static class EasemobCs {
        public boolean app_feedback;
    }
}
