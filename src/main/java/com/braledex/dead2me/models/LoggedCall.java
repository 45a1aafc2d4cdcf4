/*
 * Holds one call-log row and turns its numeric codes into display text. The row has the number,
 * the cached contact name and number type, the call type, and the call time in epoch milliseconds.
 * The label methods map CallLog call types and Phone number types to words and fall back to
 * Unknown. The time methods format callDate with the device locale's short formats.
 */
package com.braledex.dead2me.models;

import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.text.DateFormat;
import java.util.Date;

public class LoggedCall {

	private String number;
	private String cachedName;
	/**
	 * These are nullable wrappers, so the label and time methods throw NullPointerException when
	 * they unbox a field that is still null.
	 */
	private Integer cachedNumberType;
	private Long callDate;
	private Date date;
	private Integer type;


	/**
	 * Leaves every field null, so callDate and both type fields must be set before the formatting
	 * and label methods are used.
	 */
	public LoggedCall() {}

	public LoggedCall(String number, String cachedName, Integer type,
			Integer cachedNumberType, Long date) {
		super();
		this.number = number;
		this.cachedName = cachedName;
		this.type = type;
		this.cachedNumberType = cachedNumberType;
		this.callDate = date;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * A null name is shown as "Unknown Caller", while an empty string is returned unchanged.
	 */
	public String getCachedName() {
		if ( cachedName != null ) return cachedName;
		else return "Unknown Caller";
	}

	public void setCachedName(String cachedName) {
		this.cachedName = cachedName;
	}

	public Integer getCachedNumberType() {
		return cachedNumberType;
	}

	public void setCachedNumberType(Integer cachedNumberType) {
		this.cachedNumberType = cachedNumberType;
	}

	public Long getCallDate() {
		return callDate;
	}

	public void setCallDate(Long date) {
		this.callDate = date;
	}

	/**
	 * callDate is unboxed here to build the Date, so a null value throws NullPointerException.
	 */
	public String getFormattedTime() {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(callDate));
	}

	public String getFormattedDate() {
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(callDate));
	}

	/**
	 * The Date is built from callDate on the first call and reused afterwards, so a later
	 * setCallDate does not change what this returns.
	 */
	public Date getDate() {
		if ( date == null ) {
			date = new Date(callDate);
		}
		return date;
	}

	public String getTypeText() {
		String type = "Unknown";
		// Switching on a null Integer throws NullPointerException. Values are call log types, and
		// any other type gives "Unknown".
		switch (getType()) {
		case CallLog.Calls.INCOMING_TYPE:
			type = "Incoming";
			break;

		case CallLog.Calls.OUTGOING_TYPE:
			type = "Outgoing";
			break;

		case CallLog.Calls.MISSED_TYPE:
			type = "Missed";
			break;
		}
		return type;
	}

	public String getCachedNumberTypeText() {
		String type = "Unknown";
		// Unboxing a null cached type throws here, just as in getTypeText, and any code other than
		// the six listed Phone types gives "Unknown".
		switch (getCachedNumberType()) {
		case Phone.TYPE_HOME:
			type = "Home";
			break;

		case Phone.TYPE_MOBILE:
			type = "Mobile";
			break;

		case Phone.TYPE_WORK:
			type = "Work";
			break;

		case Phone.TYPE_WORK_MOBILE:
			type = "Work Mobile";
			break;

		case Phone.TYPE_MAIN:
			type = "Main";
			break;

		case Phone.TYPE_OTHER:
			type = "Other";
			break;

		default:
			break;
		}
		return type;
	}

}
