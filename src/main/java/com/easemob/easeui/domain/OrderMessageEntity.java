package com.easemob.easeui.domain;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * An order card sent to the service: a product's title, the order's title, price, description,
 * picture and page. The web pages hand it over as JSON with these field names; in a chat message
 * it travels as {"order": {...}} in the "msgtype" attribute.
 */
public class OrderMessageEntity implements Serializable {
    public int id;
    public String title;
    public String order_title;
    public String price;
    public String desc;
    public String img_url;
    public String item_url;

    public OrderMessageEntity(int id, String title, String order_title, String price, String desc, String img_url, String item_url) {
        this.id = id;
        this.title = title;
        this.order_title = order_title;
        this.price = price;
        this.desc = desc;
        this.img_url = img_url;
        this.item_url = item_url;
    }

    public String getTitle() {
        return title;
    }

    public String getOrder_title() {
        return order_title;
    }

    public String getPrice() {
        return price;
    }

    public String getDesc() {
        return desc;
    }

    public String getImgUrl() {
        return img_url;
    }

    /** The "msgtype" value of an order message, or null if it can't be built. */
    public JSONObject getJSONObject() {
        try {
            JSONObject order = new JSONObject();
            order.put("id", id);
            order.put("title", title);
            order.put("order_title", order_title);
            order.put("price", price);
            order.put("desc", desc);
            order.put("img_url", img_url);
            order.put("item_url", item_url);
            return new JSONObject().put("order", order);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Reads the card back from a message's "msgtype" value; null if it holds no order. */
    public static OrderMessageEntity getEntityFromJSONObject(JSONObject msgType) {
        JSONObject order = msgType.optJSONObject("order");
        if (order == null) {
            return null;
        }
        return new OrderMessageEntity(order.optInt("id"), order.optString("title", null),
                order.optString("order_title", null), order.optString("price", null),
                order.optString("desc", null), order.optString("img_url", null),
                order.optString("item_url", null));
    }
}
