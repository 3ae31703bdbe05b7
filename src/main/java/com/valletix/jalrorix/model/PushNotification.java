/*
 * Carries one push notification: display text, images, the target view, a dedup id, a type and
 * subtype, a hide flag and a raw Gson JsonArray of button actions. The target page and message
 * names appear both as top-level fields and inside the nested extradata. Nothing syncs the two
 * copies, so a reader must choose which one to trust. toString gives a one-line dump for logs.
 */
package com.valletix.jalrorix.model;

import com.google.gson.JsonArray;

//推送通知接口，执行指令。各种参数通通放在这里.
public class PushNotification {
    public String title;//标题
    public String content;//推送消息内容
    public String view;//跳转页面
    public String push_id;// 消息去重ID
    public String url;//推送图片
    /**
     * Starts as "" rather than null, so string methods can be called on an unset type without a
     * null check.
     */
    public String type = ""; //消息类型,公共消息(public),app通知(app notification)
    public int sub_type;//消息的子类型：1、2、3
    public boolean hide;//是否向用户展示推送内容
    public String head_img; //通知附加头像
    public String content_img; //消息插入图片
    /**
     * Kept as an unparsed JsonArray; its entries are not typed here.
     */
    public JsonArray actions; //按钮配置
    public String dest_view_name; //动作关联的页面名
    public String message; //动作关联的消息名
    public String message_name; //存放动作的消息名

    /**
     * Null unless set; its three fields repeat the top-level names but are separate values.
     */
    public NotificationExtra extradata;

    public static class NotificationExtra{
        public String dest_view_name; //动作关联的页面名
        public String message; //动作关联的消息名
        public String message_name; //存放动作的消息名
    }

    @Override
    public String toString() {
        // Lists the top-level fields only. extradata does not appear, and actions is printed with
        // JsonArray's own toString.
        return "Notification{" +
                "title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", view='" + view + '\'' +
                ", push_id='" + push_id + '\'' +
                ", url='" + url + '\'' +
                ", type='" + type + '\'' +
                ", sub_type=" + sub_type +
                ", hide=" + hide +
                ", head_img='" + head_img + '\'' +
                ", content_img='" + content_img + '\'' +
                ", actions=" + actions +
                ", dest_view_name='" + dest_view_name + '\'' +
                ", message='" + message + '\'' +
                ", message_name='" + message_name + '\'' +
                '}';
    }
}
