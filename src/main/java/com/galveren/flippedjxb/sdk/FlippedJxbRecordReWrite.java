/*
 * Reads and clears the same StudyHistory rows that FlippedJxbRecord writes, through its own lazily
 * opened database handle. getStudyHistory sums studyTime as the FlippedJxbRecord version does, but
 * can narrow the sum to one dataTime value. clearStudyHistory deletes all rows of a user.
 * getStudyHistoryList runs a raw grouped query and rebuilds one StudyHistory per user and dataTime
 * pair from the cursor. Argument checks fail silently unless isDebug is true.
 */
package com.galveren.flippedjxb.sdk;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.iss.access.DbAccess;
import com.iss.access.db.sqlite.Selector;
import com.iss.access.exception.DbException;
import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.db.StudyHistory;

import java.util.ArrayList;
import java.util.List;

public class FlippedJxbRecordReWrite {

    /**
     * Governs RecordException in this class only; it is separate from the flag in
     * FlippedJxbRecord, so FlippedJxbRecord.DEBUG does not affect it.
     */
    private static boolean isDebug = false;

    /**
     * A second handle, independent of the one in FlippedJxbRecord, built the same way on first
     * use.
     */
    private static DbAccess db;
    private static String userID;
    private static String bookID;


    /**
     * 获取某个板块或者模块的上课时间
     *
     * @param bookID  为null和“”时获取所有课程
     */
    public static long getStudyHistory(Context context, String userID, String bookID, FlippedJxbRecord.ACTION action, String dataTime) {
        // Returns 0 for an empty userID or a malformed bookID. Without dataTime, the four filter
        // branches match those of FlippedJxbRecord.getStudyHistory.
        long total = 0;


        if (db == null) {
            db = DbAccess.create(DBManager.getDaoConfig(context));
        }
        if (TextUtils.isEmpty(userID)) {
            RecordException("you must login in first");
            return total;
        }
        if (!TextUtils.isEmpty(bookID)) {
            if (!checkBookID(bookID)) {
                RecordException("bookID is wrong");
                return total;
            }
        }
        // Stays empty if a query throws, so the result is then 0 unless the dataTime query below
        // succeeds.
        List<StudyHistory> studyHistoryList = new ArrayList<StudyHistory>();
        if (TextUtils.isEmpty(bookID) && action == null) {

            try {
                studyHistoryList = db.findAll(Selector.from(StudyHistory.class)
                        .where("userID", "=", userID));
            } catch (DbException e) {
                e.printStackTrace();
            }

        } else if (TextUtils.isEmpty(bookID) && action != null) {
            try {
                studyHistoryList = db.findAll(Selector.from(StudyHistory.class)
                        .where("userID", "=", userID)
                        .and("action", "=", action.value));
            } catch (DbException e) {
                e.printStackTrace();
            }
        } else if (!TextUtils.isEmpty(bookID) && action == null) {
            try {
                studyHistoryList = db.findAll(Selector.from(StudyHistory.class)
                        .where("bookId", "=", bookID)
                        .and("userID", "=", userID));
            } catch (DbException e) {
                e.printStackTrace();
            }
        } else if (!TextUtils.isEmpty(bookID) && action != null) {
            try {
                studyHistoryList = db.findAll(Selector.from(StudyHistory.class)
                        .where("bookId", "=", bookID)
                        .and("userID", "=", userID)
                        .and("action", "=", action.value));
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        //如果日期为NULL或者""返回改配置下的所有时间
        if (dataTime != null && !dataTime.equals("")) {
            //返回该配置下该日期的时间总和
            try {
                // A non-empty dataTime replaces the result above with rows matched on user, book,
                // action and dataTime. An empty bookID or a null action leaves that filter out.
                Selector selector = Selector.from(StudyHistory.class)
                        .where("userID", "=", userID)
                        .and("dataTime", "=", dataTime);
                if (!TextUtils.isEmpty(bookID)) selector.and("bookId", "=", bookID);
                if (action != null) selector.and("action", "=", action.value);
                studyHistoryList = db.findAll(selector);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        // Sums studyTime over whichever list was fetched last; a null or empty list gives 0.
        if (studyHistoryList != null && studyHistoryList.size() != 0) {
            for (StudyHistory studyHistory : studyHistoryList) {
                total += studyHistory.getStudyTime();
            }
        }
        return total;
    }

    /**
     * Deletes every row of the user across all books, actions and dates. userID is not checked
     * here, and a failed query or delete is printed and ignored.
     */
    public static void clearStudyHistory(Context context, String userID) {
        if (db == null) {
            db = DbAccess.create(DBManager.getDaoConfig(context));
        }
        try {
            List<StudyHistory> studyHistoryList = db.findAll(Selector.from(StudyHistory.class)
                    .where("userID", "=", userID));
            db.deleteAll(studyHistoryList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 按userId,dataTime分组获取所有课程的数据表
     */
    public static List<StudyHistory> getStudyHistoryList(Context context) {
        // Gives one entry per userId and dataTime pair. Because the query uses no aggregate,
        // SQLite fills the other columns from one row of each group, so studyTime is that row's
        // value and not a total for the pair.
        List<StudyHistory> studyHistoryList = new ArrayList<StudyHistory>();
        if (db == null) {
            db = DbAccess.create(DBManager.getDaoConfig(context));
        }
        Cursor cursor = null;
        try {
            // The table and column names in this raw SQL are written by hand and must match the
            // stored StudyHistory table.
            cursor = db.execQuery("SELECT * FROM studyHistory GROUP BY userId,dataTime;");


            // A null cursor or an empty result returns the empty list.
            if (cursor != null && cursor.moveToFirst()) {
                // Each row's action string is matched against the six ACTION values before it is
                // copied onto the new object.
                FlippedJxbRecord.ACTION action = null;

                cursor.moveToFirst();
                // Walks every row from the first until the cursor passes the end, advancing once
                // per row at the end of the loop body.
                while (!cursor.isAfterLast()) {
                    StudyHistory studyHistory = new StudyHistory();
                    switch (cursor.getString(cursor.getColumnIndex("action"))) {
                        case "voice":
                            action = FlippedJxbRecord.ACTION.VOICE;
                            break;
                        case "video":
                            action = FlippedJxbRecord.ACTION.VIDEO;
                            break;
                        case "evaluator":
                            action = FlippedJxbRecord.ACTION.EVALUATOR;
                            break;
                        case "word":
                            action = FlippedJxbRecord.ACTION.WORD;
                            break;
                        case "know":
                            action = FlippedJxbRecord.ACTION.KNOW;
                            break;
                        case "translate":
                            action = FlippedJxbRecord.ACTION.TRANSLATE;
                            break;
                    }

                    studyHistory.setAction(action.value);
                    studyHistory.setBookId(cursor.getString(cursor.getColumnIndex("bookId")));
                    studyHistory.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
                    studyHistory.setAction(action.value);
                    // startTime and insertTime must hold a number. A null endTime or studyTime,
                    // as with an open session, reads as 0.
                    studyHistory.setStartTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("startTime"))));
                    studyHistory.setEndTime(cursor.isNull(cursor.getColumnIndex("endTime")) ? 0 : Long.parseLong(cursor.getString(cursor.getColumnIndex("endTime"))));
                    studyHistory.setStudyTime(cursor.isNull(cursor.getColumnIndex("studyTime")) ? 0 : Long.parseLong(cursor.getString(cursor.getColumnIndex("studyTime"))));
                    studyHistory.setInsertTime(Long.parseLong(cursor.getString(cursor.getColumnIndex("insertTime"))));
                    studyHistory.setDataTime(cursor.getString(cursor.getColumnIndex("dataTime")));
                    studyHistoryList.add(studyHistory);
                    cursor.moveToNext();
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor both on success and after a DbException.
            if (cursor != null) {
                cursor.close();
            }
        }


        return studyHistoryList;
    }

    /**
     * Throws only when isDebug is true; otherwise callers return quietly, with 0 where a total is
     * expected.
     */
    private static void RecordException(String message) {

        if (isDebug) {
            throw new IllegalArgumentException(message);
        }
    }


    /**
     * 检测BookID格式是不是对的
     */

    private static boolean checkBookID(String bookID) {
        // Same rule as FlippedJxbRecord.checkBookID: the ID must contain an underscore and split
        // into exactly two parts.
        if (TextUtils.isEmpty(bookID)) {
            return false;
        } else {
            if (bookID.contains("_") && bookID.split("_").length == 2) {
                return true;
            }
        }
        return false;
    }

}
