/*
 * Carries one buried entry between the database layer and the screens, and between activities as a
 * Parcelable. The private Parcel constructor and writeToParcel must handle the fields in the same
 * order and with the same types, and CREATOR is what Android calls to rebuild the object from an
 * Intent extra.
 */
package com.braledex.dead2me.database.dtos;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One buried entry: a row of the contacts table (type "phone") or of the fragments table (type
 * "fragment"). The dates are the table's values, in seconds.
 */
public class Contact implements Parcelable {

	private long id;
	private String name;
	private String phoneNumber;
	private int callCount;
	private int smsCount;
	/**
	 * Held in seconds as an int. getLastUpdate multiplies by 1000L so the product is computed as a
	 * long and cannot overflow; for example, 1000 seconds becomes a Date of 1000000 ms.
	 */
	private int lastUpdate;
	private int create;
	private int lastMessage;
	private String customMessage;
	private String type;

	public Contact() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. A new field must be added at
	 * the same position in both methods, or every later field is read misaligned.
	 */
	private Contact(Parcel in) {
		id = in.readLong();
		name = in.readString();
		phoneNumber = in.readString();
		callCount = in.readInt();
		smsCount = in.readInt();
		lastUpdate = in.readInt();
		create = in.readInt();
		lastMessage = in.readInt();
		customMessage = in.readString();
		type = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(name);
		out.writeString(phoneNumber);
		out.writeInt(callCount);
		out.writeInt(smsCount);
		out.writeInt(lastUpdate);
		out.writeInt(create);
		out.writeInt(lastMessage);
		out.writeString(customMessage);
		out.writeString(type);
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so no special contents flag is reported.
		return 0;
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setCallCount(int callCount) {
		this.callCount = callCount;
	}

	public void setSmsCount(int smsCount) {
		this.smsCount = smsCount;
	}

	public Date getLastUpdate() {
		return new Date(lastUpdate * 1000L);
	}

	public void setLastUpdateInteger(int lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setCreateInteger(int create) {
		this.create = create;
	}

	public void setLastMessageInteger(int lastMessage) {
		this.lastMessage = lastMessage;
	}

	public String getCustomMessage() {
		return customMessage;
	}

	public void setCustomMessage(String customMessage) {
		this.customMessage = customMessage;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
