/*
 * Database row for one study session of a user in a book, keyed by an id marked for the database
 * library.
 */
package com.galveren.flippedjxb.sdk.db;

import com.iss.access.db.annotation.Id;
import com.iss.access.db.annotation.Table;

/**
 * 一段学习记录，studyTime 为累计毫秒数。
 */
@Table(name = "studyHistory")
public class StudyHistory {

    @Id
    private int id;
    private String bookId;
    private String userId;
    private String action;
    /**
     * Boxed Long, so unlike studyTime the start and end times may be null.
     */
    private Long startTime;
    private Long endTime;
    /**
     * Primitive, so it reads 0 when it was never set.
     */
    private long studyTime;
    private long insertTime;
    private String dataTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public long getStudyTime() {
        return studyTime;
    }

    public void setStudyTime(long studyTime) {
        this.studyTime = studyTime;
    }

    /**
     * Only a setter exists for this value and for dataTime; no getter reads them back through this
     * class.
     */
    public void setInsertTime(long insertTime) {
        this.insertTime = insertTime;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }
}
