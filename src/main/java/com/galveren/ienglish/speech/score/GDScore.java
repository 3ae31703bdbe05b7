/*
 * A score record mapped to the lku table: id, score, source text, recording file path, book id,
 * point, pointCnt and testId.
 */
package com.galveren.ienglish.speech.score;

import com.iss.access.db.annotation.Column;
import com.iss.access.db.annotation.Id;
import com.iss.access.db.annotation.Table;

@Table(name = "lku")
public class GDScore {

    /**
     * Has no getter or setter here; only toString reads it.
     */
    @Id(column = "id")
	private int itemId;
    /**
     * A plain int that starts at 0.
     */
    @Column(column = "score")
	private int score;
    @Column(column = "content")
	private String content; //原文
    @Column(column = "recordFile")
	private String recordFile;	//录音文件路径
    /**
     * bookId and testId have setters but no getters.
     */
    @Column(column = "bookId")
	private String bookId;
    @Column(column = "point")
	private String point;
    @Column(column = "pointCnt")
	private String pointCnt;
    @Column(column = "testId")
	private String testId;


	public String getPoint() {
		return point;
	}
	
	public void setPoint(String point) {
		this.point = point;
	}


	public void setBookId(String bookId) {
		this.bookId = bookId;
	}


	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRecordFile() {
		return recordFile;
	}

	public void setRecordFile(String recordFile) {
		this.recordFile = recordFile;
	}

	public String getPointCnt() {
		return pointCnt;
	}

	public void setPointCnt(String pointCnt) {
		this.pointCnt = pointCnt;
	}

	public void setTestId(String testId) {
		this.testId = testId;
	}

	/**
	 * Leaves out point, pointCnt and testId.
	 */
	@Override
	public String toString() {
		return "GDScore [id=" + itemId + ", score=" + score + ", content=" + content
				+ ", recordFile=" + recordFile + ", bookId=" + bookId + "]";
	}

}
