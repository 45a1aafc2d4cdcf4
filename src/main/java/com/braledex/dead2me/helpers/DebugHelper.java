/*
 * Collects what was learned while one incoming call was screened and renders it as a report. That
 * covers the answer mode, the raw and formatted caller number, the graveyard numbers and fragments
 * that were checked, and whether a match was found and whether an answer or a hang-up was tried.
 * The setters can be called in any order. toHtml joins the per-section getters into one HTML page
 * and adds device details from Build, and toString gives the same content as plain text. Strings
 * that were never set print as "null".
 */
package com.braledex.dead2me.helpers;

import android.os.Build;

import java.io.Serializable;
import java.util.List;

public class DebugHelper implements Serializable {

	private static final long serialVersionUID = 2746145849375078203L;

	private Object buried;

	/**
	 * Answer mode used for debug
	 */
	private String mMode;

	/**
	 * Formatted Incoming number for debug
	 */
	private String mFormattedNumber;

	/**
	 * Raw Incoming number from phone
	 */
	private String mRawIncomingNumber;

	/**
	 * List of numbers used in the contact processor
	 */
	private List<String> mNumbers;

	/**
	 * List of number fragments used in the contact processor
	 */
	private List<String> mFragments;

	/**
	 * Indicates if a match was found in the graveyard
	 */
	private boolean mBuried;

	/**
	 * Indicates if Dead2Me tried to answer the call
	 */
	private boolean mAttemptedAnswer;

	/**
	 * Indicates of Dead2Me tried to end the call
	 */
	private boolean mAttemptedEndCall;

	public void setRawIncomingNumber(String inNumber) {
		mRawIncomingNumber = inNumber;
	}

	public void setFormattedIncomingNumber(String incomingNumber) {
		mFormattedNumber = incomingNumber;
	}

	/**
	 * Keeps the caller's list reference as given, so later changes to that list appear in the
	 * report.
	 */
	public void setNumberFragments(List<String> fragmentCache) {
		mFragments = fragmentCache;
	}

	public void setNumbers(List<String> numberCache) {
		mNumbers = numberCache;
	}

	public void setBuried(boolean buried) {
		mBuried = buried;
	}

	public void setMode(String mode) {
		mMode = mode;
	}

	public void setAttemptedToAnswerCall(boolean attemptedAnswer) {
		mAttemptedAnswer = attemptedAnswer;
	}

	public void setAttemptedToEndCall(boolean attemptedEndCall) {
		mAttemptedEndCall = attemptedEndCall;
	}

	/**
	 * An unset mode shows up as the text null through string concatenation, and the other
	 * single-value sections work the same way.
	 */
	public String getModeHtml() {
		String html = "<h3>Answer Mode</h3><p>" + mMode + "</p>";
		return html;
	}

	public String getRawIncomingNumberHtml() {
		String html = "<h3>Raw Incoming Number</h3><p>" + mRawIncomingNumber + "</p>";
		return html;
	}

	public String getFormattedIncomingNumberHtml() {
		String html = "<h3>Formatted Incoming Number</h3><p>" + mFormattedNumber + "</p>";
		return html;
	}

	/**
	 * A null list and an empty list both produce the "No Numbers" paragraph. Otherwise each entry
	 * becomes one list item, so ["123", "456"] gives <ul><li>123</li><li>456</li></ul>.
	 */
	public String getNumbersInGraveyardHtml() {
		String html = "<h3>Numbers in Graveyard</h3>";
		if (mNumbers != null && !mNumbers.isEmpty()) {
			html += "<ul>";
			for (String number : mNumbers) {
				html += "<li>" + number + "</li>";
			}
			html += "</ul>";
		} else {
			html += "<p>No Numbers in Graveyard</p>";
		}
		return html;
	}

	/**
	 * Uses the same layout and the same null or empty rule as the numbers section, applied to the
	 * fragment list.
	 */
	public String getFragmentsInGraveyardHtml() {
		String html = "<h3>Fragments in Graveyard</h3>";
		if (mFragments != null && !mFragments.isEmpty()) {
			html += "<ul>";
			for (String fragment : mFragments) {
				html += "<li>" + fragment + "</li>";
			}
			html += "</ul>";
		} else {
			html += "<p>No Fragments in Graveyard</p>";
		}
		return html;
	}

	/**
	 * Boolean fields default to false, so a report built before setBuried is called prints false.
	 */
	public String getWasCallerBlockedHtml() {
		String html = "<h3>Was a Match Found in Graveyard?</h3><p>" + mBuried + "</p>";
		return html;
	}

	public String getWasAnswerAttemptedHtml() {
		String html = "<h3>Did Dead2Me Try to Answer?</h3><p>" + mAttemptedAnswer + "</p>";
		return html;
	}

	public String getWasEndCallAttemptedHtml() {
		String html = "<h3>Did Dead2Me Try to End the Call?</h3><p>" + mAttemptedEndCall + "</p>";
		return html;
	}

	/**
	 * The Build constants are read when the report is generated. None of them is stored in this
	 * object.
	 */
	public String getPhoneInfoHtml() {
		String html = "<h3>Device Info</h3><ul>";
		html += "<li>Device: " + Build.DEVICE + "</li>";
		html += "<li>Manufacturer: " + Build.MANUFACTURER + "</li>";
		html += "<li>Device Model: " + Build.MODEL + "</li>";
		html += "<li>Andoid Version: " + Build.VERSION.RELEASE + "</li>";
		html += "<li>SDK Level: " + Build.VERSION.SDK_INT + "</li>";
		html += "</ul>";
		return html;
	}

	/**
	 * The order of these calls fixes the order of the sections. Each getter returns a
	 * self-contained heading block, so sections can be reordered or added without touching the
	 * others.
	 */
	public String toHtml() {
		String html = "<h1>Dead2Me Call Debug Report</h1>";
		html += getModeHtml();
		html += getRawIncomingNumberHtml();
		html += getFormattedIncomingNumberHtml();
		html += getNumbersInGraveyardHtml();
		html += getFragmentsInGraveyardHtml();
		html += getWasCallerBlockedHtml();
		html += getWasAnswerAttemptedHtml();
		html += getWasEndCallAttemptedHtml();
		html += getPhoneInfoHtml();
		return html;
	}

	/**
	 * Mirrors toHtml in plain text with one field per line. Lists print through List.toString, for
	 * example [123, 456], and the device block lists bare values without labels.
	 */
	@Override
	public String toString() {
		String text = "";
		text += "Answer Mode: " + mMode + "\n";
		text += "Raw Incoming Number: " + mRawIncomingNumber + "\n";
		text += "Formatted Incoming Number: " + mFormattedNumber + "\n";
		text += "Numbers in Graveyard: ";
		if (mNumbers != null && !mNumbers.isEmpty()) {
			text += mNumbers.toString();
		} else {
			text += "None";
		}
		text += "\n";
		text += "Fragments in Graveyard: ";
		if (mFragments != null && !mFragments.isEmpty()) {
			text += mFragments.toString();
		} else {
			text += "None";
		}
		text += "\n";
		text += "Was Caller Buried: " + mBuried + "\n";
		text += "Was Answer Attempted: " + mAttemptedAnswer + "\n";
		text += "Was End Call Attempted: " + mAttemptedEndCall + "\n\n";

		text += "Device Info:\n";
		text += android.os.Build.DEVICE + "\n";
		text += android.os.Build.MANUFACTURER + "\n";
		text += android.os.Build.MODEL + "\n";
		text += android.os.Build.VERSION.RELEASE + "\n";
		text += android.os.Build.VERSION.SDK_INT + "\n";
		return text;
	}

}
