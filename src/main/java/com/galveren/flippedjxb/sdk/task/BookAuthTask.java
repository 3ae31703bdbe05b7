/*
 * Turns a server response about book access into a verdict, reports it to a SystemListener, and
 * records it locally. doInBackground passes the raw JSON and a book code to queryAuth. queryAuth
 * reduces them to an AuthResult whose message is "true", "false", a "lost,"-prefixed text or an
 * error text. onPostExecute hands that result to notifyAuthResult. For a true or false verdict,
 * the current user's FlippedAuthInfo row for the book is created or updated with a deadline and a
 * signature; other messages only reach the listener.
 */
package com.galveren.flippedjxb.sdk.task;

import android.content.Context;
import android.text.TextUtils;

import com.iss.access.DbAccess;
import com.iss.access.db.sqlite.Selector;
import com.iss.access.exception.DbException;
import com.iss.access.task.BackgroundTask;
import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.Help.CacheHelp;
import com.galveren.flippedjxb.sdk.Listener.SystemListener;
import com.galveren.flippedjxb.sdk.data.PayState;
import com.galveren.flippedjxb.sdk.db.FlippedAuthInfo;
import com.galveren.flippedjxb.sdk.db.FlippedjxbUser;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.flippedjxb.sdk.delete.SignUtil;
import com.galveren.flippedjxb.sdk.delete.UserManager;
import com.galveren.flippedjxb.utils.DateUtils;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class BookAuthTask extends BackgroundTask<String, Void, BookAuthTask.AuthResult> {

    /**
     * Opened from DBManager's config at construction; read and written only by notifyAuthResult.
     */
    private DbAccess db;
    /**
     * May stay null; when it does, notifyAuthResult neither reports nor saves anything.
     */
    private SystemListener listener;
    private Context context;

    /*设置监听*/
    public void setListener(SystemListener listener) {
        this.listener = listener;
    }

    public BookAuthTask(Context context) {
        this.context = context;
        db = DbAccess.create(DBManager.getDaoConfig(context));
    }


    /**
     * Expects strings[0] to be the response JSON and strings[1] the book code to check. A parse
     * failure, missing key or bad number lands in the catch, so a result is returned in those
     * cases instead of an exception.
     */
    protected AuthResult queryAuth(String... strings) {

        Logger.getLogger(BookAuthTask.class).info("[联网书本权限]正在查询");
        // 网络api解析
        AuthResult result;
        try {
            JSONObject result1 = new JSONObject(strings[0]);
            String success = result1.getString("success");
            String lostDate = "";
            String bookStatus = "false";
            if (success.equals("true")) {
                JSONObject arg0 = new JSONObject(result1.getString("data"));
                String userID = arg0.getString("userId");
                FlippedjxbUser user = UserManager.getUser();
                // The server's userId replaces the one on the stored user before the book list is
                // read, so it is saved even if a later step fails.
                user.setUserID(userID);
                //保存本地用户表
                UserManager.saveUser(user);
                //软件失效日期
                String appDeadLine = arg0.getString("appDeadLine");
                // Cached under the key appDeadLine with a lifetime argument of 604800; nothing in
                // this class reads it back.
                CacheHelp.getmAcache().put("appDeadLine", appDeadLine, 604800);
                //书本详细
                JSONArray list = new JSONArray(arg0.getString("bookAuthList"));
                Logger.getLogger(BookAuthTask.class).info("[联网书本权限]正在查询" + list.length());
                // Every entry is scanned, and if the book code appears more than once the last
                // match decides both the date and the status.
                for (int i = 0; i < list.length(); i++) {
                    String bookCode = list.getJSONObject(i).getString("bookCode");
                    String bookDeadLine = list.getJSONObject(i).getString("bookDeadLine");
                    if (bookCode.equals(strings[1])) {
                        long l = DateUtils.stringToLong(bookDeadLine, "yyyy-MM-dd");
                        lostDate = bookDeadLine;
                        // Subtracting 86400000 ms gives one day of slack: a deadline parsed to
                        // instant D still counts as valid until 24 hours after D. For example, at
                        // now = D + 23 h, D > now - 24 h, so the status is "true"; at D + 25 h it
                        // becomes "false".
                        bookStatus = l > (System.currentTimeMillis() - 86400000L) ? "true" : "false";
                    }
                }
                // With no matching entry the status stays "false" and the lost date empty; the
                // book code becomes the flippedId that notifyAuthResult uses as the database key.
                result = new AuthResult(bookStatus, lostDate, strings[1]);
            } else {
                String code = result1.getString("code");
                String errorCode;
                int code1 = Integer.parseInt(code);
                // Codes 301 and 302 get a "lost," prefix so notifyAuthResult can route them to
                // code 9001; a non-numeric code throws and becomes an error result.
                if (code1 == 301 || code1 == 302) {
                    errorCode = "lost," + result1.getString("data");
                } else {
                    //返回信息直接为数据错误
                    errorCode = result1.getString("data");
                }
                result = new AuthResult(errorCode, "", "");
            }
        } catch (Exception e) {
            // Error results carry an empty date and id; notifyAuthResult passes their text on to
            // the listener.
            result = new AuthResult("error:" + e.getMessage(), "", "");
        }
        Logger.getLogger(BookAuthTask.class).info("[联网书本权限]正在查询--结束");
        return result;
    }

    @Override
    protected AuthResult doInBackground(String... params) {
        AuthResult authResult = queryAuth(params);
        return authResult;
    }


    //结束执行
    @Override
    protected void onPostExecute(AuthResult authResult) {
        notifyAuthResult(authResult);
    }


    //notify
    protected void notifyAuthResult(AuthResult result) {
        Logger.getLogger(BookAuthTask.class).info("[联网书本权限]结果：message-" + result.getMessage());
        if (!TextUtils.isEmpty(result.getMessage()) && listener != null) {
            // Only an exact "true" or "false" reaches the listener as a boolean and triggers the
            // local save. The listener is notified before the database work, so a DbException does
            // not hide the verdict.
            if (result.getMessage().equals("true") || result.getMessage().equals("false")) {
                listener.onMessage(8006, Boolean.parseBoolean(result.getMessage()));
                try {
                    // Looks up an existing row for this book and the current user, so saveOrUpdate
                    // updates it instead of adding a duplicate.
                    FlippedAuthInfo flippedAuthInfo = db.findFirst(Selector.from(FlippedAuthInfo.class)
                            .where("flippedId", "=", result.getFlippedId()).and("userID", "=", UserManager.getUser().getUserID()));
                    if (flippedAuthInfo == null) {
                        flippedAuthInfo = new FlippedAuthInfo();
                    }
                    flippedAuthInfo.setFlippedId(result.getFlippedId());
                    flippedAuthInfo.setUserID(UserManager.getUser().getUserID());
                    String lostDate;
                    //如果使用权限
                    if (result.getMessage().equals("true")) {
                        // A granted book gets pay state NOPAY and the server's deadline; a denied
                        // one leaves pay state untouched and takes SdkConfig's default date.
                        flippedAuthInfo.setPayState(PayState.NOPAY.value());
                        lostDate = result.getLostDate();
                    } else {
                        lostDate = SdkConfig.getInstance().getDefaultDate();
                    }
                    flippedAuthInfo.setLostDate(lostDate);
                    //自己签名
                    String sign = SignUtil.sign(lostDate, result.getFlippedId(), UserManager.getUser().getThirdID());
                    flippedAuthInfo.setSign(sign);
                    db.saveOrUpdate(flippedAuthInfo);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            } else {
                if (result.getMessage().contains("lost")) {
                    // Sends the part after the "lost," prefix; if the server's data itself
                    // contains a comma, only the text up to that comma is sent.
                    listener.onMessage(9001, result.getMessage().split(",")[1]);
                } else {
                    listener.onMessage(8002, result.getMessage());
                }
            }
        } else {
            // An empty message still produces code 8002 with a fixed text, provided a listener is
            // set.
            if(listener!=null)  listener.onMessage(8002, "客户端数据为空");
        }
    }


    class AuthResult {
        private String message;
        private String lostDate;
        private String flippedId;

        public AuthResult(String message, String lostDate, String flippedId) {
            this.message = message;
            this.lostDate = lostDate;
            this.flippedId = flippedId;
        }

        public String getFlippedId() {
            return flippedId;
        }

        public String getMessage() {
            return message;
        }

        public String getLostDate() {
            return lostDate;
        }
    }
}
