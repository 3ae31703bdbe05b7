package com.easemob.easeui.interfaces;

/**
 * Receives events as a type string plus untyped data.
 */
public interface IListener {
    /**
     * 通知事件
     * @param type 消息类型
     * @param obj 事件数据
     */
    void notifyEvent(String type, Object obj);

}
