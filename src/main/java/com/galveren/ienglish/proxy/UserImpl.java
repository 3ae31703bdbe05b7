/*
 * Stores or clears the SDK user: login saves the phone and user ID through FlippedApi.saveUser,
 * and logout saves two empty strings.
 */
package com.galveren.ienglish.proxy;

import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.ienglish.Listener.IUser;

public class UserImpl implements IUser {
    public UserImpl() {
    }

    @Override
    public void loginByPhoneAndUserID(String phone, String UserID) {
        SDKClient.getService(FlippedApi.class).saveUser(phone,UserID);
        //保存信息
    }

    @Override
    public void loginOut() {
        SDKClient.getService(FlippedApi.class).saveUser("","");
        //清除信息

    }
}
