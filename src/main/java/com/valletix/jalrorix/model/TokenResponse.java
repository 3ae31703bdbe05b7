/*
 * A response holding a list of TokenItem, each with its own errcode and errmsg, so success is
 * judged per item rather than once for the list.
 */
package com.valletix.jalrorix.model;

import java.util.ArrayList;

public class TokenResponse {

    public ArrayList<TokenItem> token;

    public static class TokenItem{
        public int errcode;
        public String object_id;
        public String service_type;
        public String access_token;
        public String type;
        public String errmsg;
    }
}
