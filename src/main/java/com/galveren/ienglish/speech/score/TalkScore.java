/*
 * A score record mapped to the TalkScore table: id, book id, testId, point, pointCnt, recording
 * file path, content text and score. Every field except the id has a getter and a setter.
 */
package com.galveren.ienglish.speech.score;

import com.iss.access.db.annotation.Column;
import com.iss.access.db.annotation.Id;
import com.iss.access.db.annotation.Table;

@Table(name = "TalkScore")
public class TalkScore {

    /**
     * Has a getter but no setter in this class.
     */
    @Id(column = "id")
	private int itemId;
    @Column(column = "bookId")
	private String bookId;
    @Column(column = "testId")
	private  String testId;
    @Column(column = "point")
	private String point;
    @Column(column = "pointCnt")
    private String pointCnt;
    @Column(column = "recordFile")
	private String recordFile;
	@Column(column = "content")
	private String content;
	/**
	 * Starts at -1, so a fresh record reads -1 rather than 0 until setScore is called.
	 */
	@Column(column = "score")
	private int score =-1;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getItemId() {
		return itemId;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getTestId() {
		return testId;
	}

	public void setTestId(String testId) {
		this.testId = testId;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getPointCnt() {
		return pointCnt;
	}

	public void setPointCnt(String pointCnt) {
		this.pointCnt = pointCnt;
	}

	public String getRecordFile() {
		return recordFile;
	}

	public void setRecordFile(String recordFile) {
		this.recordFile = recordFile;
	}

}
