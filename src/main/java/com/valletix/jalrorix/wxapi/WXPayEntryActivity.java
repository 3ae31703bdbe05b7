package com.valletix.jalrorix.wxapi;

/** The screen WeChat starts with its answer to a pay request (WeChat names it so). */
public class WXPayEntryActivity extends WXEntryActivity {
}
