package com.galveren.flippedjxb.callback;

/**
 * 接收 SDK 后台检查（如登录凭证检查）发出的消息码。
 */
public interface SystemMessageListener {

    void sendSystemMessage(int what);
}
