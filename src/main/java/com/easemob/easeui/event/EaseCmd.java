/*
 * Gson target for a command payload: a command-name constant plus the order entity read from JSON.
 */
package com.easemob.easeui.event;

import com.easemob.easeui.domain.OrderMessageEntity;

public class EaseCmd {
    public static final String CMD_CS_MESSAGE = "cs_message";//用户已选订单
    public OrderMessageEntity kefu_message;
}
