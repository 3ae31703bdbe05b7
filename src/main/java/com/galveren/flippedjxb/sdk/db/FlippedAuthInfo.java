/*
 * Maps one row of the FlippedAuthInfo table with a user's reading progress and pay state for one
 * item. FlippedApiImpl finds the row by userID and flippedId and reads or writes endReadNum.
 */
package com.galveren.flippedjxb.sdk.db;

import com.iss.access.db.annotation.Id;
import com.iss.access.db.annotation.Table;

@Table(name="FlippedAuthInfo")
public class FlippedAuthInfo {

	@Id
	private int id;
	private int endReadNum;// 阅读进度
	private String lostDate;
	private String sign;
	private int payState;// 书籍支付状态
	private String userID;
	/**
	 * Matched against the module name passed to getEndReadNum and updateEndReadNum.
	 */
	private String flippedId;
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public int getEndReadNum() {
		return endReadNum;
	}

	public void setEndReadNum(int endReadNum) {
		this.endReadNum = endReadNum;
	}

	public String getLostDate() {
		return lostDate;
	}

	public void setLostDate(String lostDate) {
		this.lostDate = lostDate;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public int getPayState() {
		return payState;
	}

	public void setPayState(int payState) {
		this.payState = payState;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getFlippedId() {
		return flippedId;
	}

	public void setFlippedId(String flippedId) {
		this.flippedId = flippedId;
	}
}
