/*
 * ORMLite row in month_ticket_record for one cast ticket: the book, the user and when it was
 * added.
 */
package com.dorvalio.readnovel.db.orm.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 投出的一张月票
 */
@DatabaseTable(tableName = "month_ticket_record")
public class MonthTicketRecord {
	/**
	 * Assigned by the database when the row is inserted; it has no getter or setter.
	 */
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String bookId;
	@DatabaseField
	private String userId;
	/**
	 * Stored through ORMLite's default Date handling.
	 */
	@DatabaseField
	private Date addTime;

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

	public Date getAddTime() {
		return addTime;
	}

	public void setAddTime(Date addTime) {
		this.addTime = addTime;
	}
}
