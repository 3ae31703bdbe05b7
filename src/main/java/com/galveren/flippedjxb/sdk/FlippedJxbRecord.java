/*
 * Times study sessions per user, course type and book, and stores each session as a StudyHistory
 * row. The database handle is opened lazily from the given context by whichever public method runs
 * first, then shared by all of them. onResume inserts a row with the start time, and a matching
 * onPause must follow to find that row and add the elapsed time to its studyTime. saveStudyRecord
 * writes a finished session in one step. The getStudyHistory overloads sum studyTime over rows
 * filtered by user and, optionally, by book and action. Invalid input ends each method early, and
 * it throws only when debug mode is on.
 */
package com.galveren.flippedjxb.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.iss.access.DbAccess;
import com.iss.access.db.sqlite.Selector;
import com.iss.access.exception.DbException;
import com.galveren.flippedjxb.sdk.Config.DBManager;
import com.galveren.flippedjxb.sdk.db.StudyHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录上下课时间，记录用户登录的上课时间。
 */
public class FlippedJxbRecord {

    /**
     * When true, failed argument checks throw IllegalArgumentException; when false, they only
     * return silently. It is set through DEBUG.
     */
    private static boolean isDebug = false;

    /**
     * Created on the first call that finds it null, then reused by all later calls whatever
     * context they pass.
     */
    private static DbAccess db;
    private static String userID;
    private static String bookID;
    private static ACTION action;

    //语音课程传入voice
    //视频课程传入video
    //多师评传入evaluator
   //翻译课程传入translate
   //单词课程传入word
   //知课程传入know
    public enum ACTION {
        /**
         * Each constant holds the lowercase string that is stored in the action column and used in
         * queries.
         */
        VOICE("voice"),
        VIDEO("video"),
        EVALUATOR("evaluator"),
        TRANSLATE("translate"),
        WORD("word"),
        KNOW("know");

        public String value;


        ACTION(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        /**
         * Maps a stored string back to its constant by exact, case-sensitive match. An unknown
         * string returns null, and a null string throws NullPointerException from the switch.
         */
        public static ACTION stringToAction(String action) {
            switch (action) {
                case "voice":
                    return VOICE;
                case "video":
                    return VIDEO;
                case "evaluator":
                    return EVALUATOR;
                case "translate":
                    return TRANSLATE;
                case "word":
                    return WORD;
                case "know":
                    return KNOW;

            }
            return null;
        }
    }

    /**
     * Throws in debug mode only. Callers return right after it, so in release mode bad input is
     * skipped, with nothing written or a zero result.
     */
    private static void RecordException(String message) {

        if (isDebug) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void DEBUG(boolean isDebug) {
        FlippedJxbRecord.isDebug = isDebug;
    }


    /**
     * Opens a session row with startTime and insertTime set to now and endTime left null. A null
     * or empty bookID skips the format check.
     */
    public static void onResume(Context context, String userID, ACTION action, String bookID) {
        {
            if (db == null) {
                db = DbAccess.create(DBManager.getDaoConfig(context));
            }
            if (TextUtils.isEmpty(userID)) {

                RecordException(" you must login in first");
                return;
            } else if (action == null) {

                RecordException("action can't be null");
                return;
            } else if (!TextUtils.isEmpty(bookID)) {
                if (!checkBookID(bookID)) {
                    RecordException("bookID is wrong");
                    return;
                }
            }
            // Used for both startTime and insertTime so that the two match exactly.
            long startTime = System.currentTimeMillis();

            try {
                StudyHistory studyHistory = new StudyHistory();
                studyHistory.setBookId(bookID);
                studyHistory.setUserId(userID);
                studyHistory.setAction(action.value);
                studyHistory.setStartTime(startTime);
                studyHistory.setEndTime(null);
                studyHistory.setInsertTime(startTime);
                // A DbException is printed and swallowed, so the caller cannot tell whether the
                // row was saved.
                db.saveOrUpdate(studyHistory);
            } catch (DbException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Closes the session opened by onResume. userID, action and bookID must equal the values
     * passed there, or the row is not found.
     */
    public static void onPause(Context context, String userID, ACTION action, String bookID) {

        if (db == null) {
            db = DbAccess.create(DBManager.getDaoConfig(context));
        }

        if (TextUtils.isEmpty(userID)) {
            RecordException("you must login in first");
            return;
        } else if (action == null) {

            RecordException("action can't be null");
            return;
        } else if (!TextUtils.isEmpty(bookID)) {
            if (!checkBookID(bookID)) {
                RecordException("bookID is wrong");
                return;
            }
        }

        long endTime = System.currentTimeMillis();

        try {

            // Picks a single matching row under the id ordering.
            StudyHistory studyHistory = db.findFirst(Selector.from(StudyHistory.class)
                    .where("bookID", "=", bookID)
                    .and("userID", "=", userID)
                    .and("action", "=", action.value()).orderBy("id", true));


            // No row means onResume was never called with these arguments.
            if (studyHistory == null) {

                RecordException("you should call the onPause()  after onResume()");
                return;
            }
            // Requires a recorded start strictly earlier than now. A start equal to or later than
            // now, as after a clock change, leaves the row untouched.
            if (studyHistory.getStartTime() != null && endTime > studyHistory.getStartTime()) {
                studyHistory.setEndTime(endTime);
                // Adds this session's length to the time already stored. Example: startTime 1000,
                // endTime 61000 and a stored studyTime of 5000 give 65000.
                studyHistory.setStudyTime(endTime + studyHistory.getStudyTime() - studyHistory.getStartTime());
                db.update(studyHistory, new String[0]);
            } else {

                RecordException("you should call the onPause()  after onResume()");
                return;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * 检测BookID格式是不是对的
     */

    private static boolean checkBookID(String bookID) {
        // Accepts exactly one underscore-separated pair. Example: "12_34" splits into two parts
        // and passes, and "1_2_3" gives three and fails. "12_" gives one part, because split drops
        // trailing empty strings, and fails; "_34" gives "" and "34" and passes.
        if (TextUtils.isEmpty(bookID)) {
            return false;
        } else {
            if (bookID.contains("_") && bookID.split("_").length == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取用户所有课程的上课时间
     */
    public static long getStudyHistory(Context context, String userID) {

        // Total over every row of the user, whatever the book or action.
        return getStudyHistory(context, userID, null, null);

    }

    public static long getStudyHistory(Context context, String userID, ACTION action) {
        return getStudyHistory(context, userID, null, action);

    }

    public static long getStudyHistory(Context context, String userID, String bookID) {

        return getStudyHistory(context, userID, bookID, null);

    }

    /**
     * 获取某个板块或者模块的上课时间
     *
     * @param bookID  为null和“”时获取所有课程
     */
    public static long getStudyHistory(Context context, String userID, String bookID, ACTION action) {
        // Returns the sum of studyTime over the matched rows. The result is 0 for an empty userID,
        // a malformed bookID, no matching rows or a failed query. The four branches cover every
        // mix of an empty or set bookID with a null or set action, adding a filter for each one
        // that is set.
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
        // Starts as an empty list, so a failed query leaves nothing to sum; a null result from
        // findAll is caught by the check below.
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

        if (studyHistoryList != null && studyHistoryList.size() != 0) {
            for (StudyHistory studyHistory : studyHistoryList) {
                total += studyHistory.getStudyTime();
            }
        }
        return total;
    }


    /*
    保存新的上课记录
     */
    public static void saveStudyRecord(Context context, String userID, String bookID, long startTime
            , long endTime, long insertTime, String dataTime, ACTION action) {
        // Writes a finished session in one call, with studyTime set to endTime minus startTime:
        // 1000 and 4000 give 3000, and equal times give 0. insertTime and dataTime are stored as
        // given, and a null or empty bookID leaves the book unset.
        if (db == null) {
            db = DbAccess.create(DBManager.getDaoConfig(context));
        }

        if (TextUtils.isEmpty(userID)) {
            RecordException("you must login in first");
            return;
        } else if (action == null) {

            RecordException("action can't be null");
            return;
        } else if (!TextUtils.isEmpty(bookID)) {
            if (!checkBookID(bookID)) {
                RecordException("bookID is wrong");
                return;
            }
        }
        // Rejects a reversed range so that the stored studyTime cannot come out negative.
        if (startTime > endTime) {

            RecordException("startTime is larger than endTime");
            return;
        }

        try {
            StudyHistory studyHistory = new StudyHistory();
            studyHistory.setUserId(userID);
            if (!TextUtils.isEmpty(bookID)) {
                studyHistory.setBookId(bookID);
            }

            studyHistory.setAction(action.value);
            studyHistory.setStartTime(startTime);
            studyHistory.setEndTime(endTime);
            studyHistory.setStudyTime(endTime - startTime);
            studyHistory.setInsertTime(insertTime);
            studyHistory.setDataTime(dataTime);
            db.saveOrUpdate(studyHistory);
        } catch (DbException e) {
            e.printStackTrace();
        }


    }

}
