/*
 * Code-and-name pair that can be written to and rebuilt from a Parcel. writeToParcel writes code
 * and then name, and the private Parcel constructor reads them back in that same order through
 * CREATOR. The public empty constructor leaves both fields null, for code that fills them another
 * way.
 */
package com.elrira.xiaoer.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Province, city or district (code and name); Parcelable because the region lists are passed on with
 * putParcelableArrayListExtra.
 */
public class Region implements Parcelable {
	private String code;
	private String name;

	public Region() {
	}

	/**
	 * The read order must match the write order in writeToParcel, or code and name come back
	 * swapped.
	 */
	private Region(Parcel in) {
		code = in.readString();
		name = in.readString();
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		// 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(code);
		dest.writeString(name);
	}

	public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
		@Override
		public Region createFromParcel(Parcel in) {
			return new Region(in);
		}

		@Override
		public Region[] newArray(int size) {
			// Returns an array of nulls of the requested size, for the Parcel machinery to fill.
			return new Region[size];
		}
	};
}
