/*
 * Holds a home screen payload as plain public fields. The nesting goes sections →
 * HomeSection.section (a list of HomeItemGroup) → HomeItemGroup.item (a list of HomeItem). Beside
 * the sections are a publisher map keyed by string, a hot-word array, a settled link, a banner
 * TipContent and a recommend list. Nothing here fills, checks or links these parts, so every list,
 * map and array may be null.
 */
package com.valletix.jalrorix.model;

import java.util.ArrayList;
import java.util.HashMap;

public class HomePageData {
    public ArrayList<HomeSection> sections;
    public HashMap<String, PublisherInfo> publisher;
    public String[] serch_hotwords;
    public SettledInfo settled;
    public TipContent banner_image;
    public RecommendInfo recommend;

    public static class HomeSection{
        public String sectionname;
        /**
         * Despite its name, this field holds the groups of the section, not a nested section.
         */
        public ArrayList<HomeItemGroup> section;
    }

    public static class HomeItemGroup{
        public String itemname;
        public ArrayList<HomeItem> item;
    }

    public static class HomeItem{
        public String itemname;
        public String icon;
        public String page;
        public String path;
        public String subtitle;
        /**
         * A list of publisher strings. It is separate from the publisher map in HomePageData, and
         * the class does not look entries up there.
         */
        public ArrayList<String> publisher;
        public int readcount;
    }

    public static class PublisherInfo{
        public String title;
        public String subtitle;
        public String icon;
    }

    public static class SettledInfo{
        public String url;
    }

    public static class RecommendInfo{
        public ArrayList<String> publisher;
    }
}
