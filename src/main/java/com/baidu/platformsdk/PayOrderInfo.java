/*
 * Carries an order id, product name and total in cents through intents by writing them to a Parcel
 * and reading them back in the same order.
 */
package com.baidu.platformsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An order that the game asks to pay; it travels in intents.
 */
public class PayOrderInfo implements Parcelable {
	private String orderId;
	private String productName;
	private long totalPriceCent;

	public PayOrderInfo(String orderId, String productName, long totalPriceCent) {
		this.orderId = orderId;
		this.productName = productName;
		this.totalPriceCent = totalPriceCent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(orderId);
		dest.writeString(productName);
		dest.writeLong(totalPriceCent);
	}

	public static final Creator<PayOrderInfo> CREATOR = new Creator<PayOrderInfo>() {
		@Override
		public PayOrderInfo createFromParcel(Parcel in) {
			// Reads in the exact order writeToParcel wrote, two strings then the long; changing
			// one side without the other scrambles the fields.
			return new PayOrderInfo(in.readString(), in.readString(), in.readLong());
		}

		@Override
		public PayOrderInfo[] newArray(int size) {
			return new PayOrderInfo[size];
		}
	};
}
