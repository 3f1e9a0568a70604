/*
 * Records a certificate subject name and the host it was allowed for, plus an optional row id, and
 * can travel inside Intents and Bundles as a Parcelable. writeToParcel flattens the fields into a
 * string array in the order id, name, domain, and the Parcel constructor reads them back in that
 * same order and parses the id. compare matches on name and domain only and ignores the id.
 */
package com.torberex.gma.client.ssl;

import android.os.Parcel;
import android.os.Parcelable;

import com.torberex.gma.core.android.Log;

/**
 * This class represents a certificate that is allowed to be used to connect to GMA server
 */
public class AllowedCertificate implements Parcelable {
	private String mDomain;
	private String mName;
	/**
	 * Database row id; stays 0 when the two-argument constructor is used.
	 */
	private long mId;

	public AllowedCertificate(long id, String name, String domain) {
		Log.v("public AllowedCertificate(id='", id, "', name='", name, "', domain='", domain, "')");

		mId = id;
		mName = name;
		mDomain = domain;
	}

	public AllowedCertificate(String name, String domain) {
		Log.v("public AllowedCertificate(name='", name, "', domain='", domain, "')");

		mName = name;
		mDomain = domain;
	}

	public String getName() {
		return mName;
	}

	public String getDomain() {
		return mDomain;
	}

	public long getId() {
		return mId;
	}

	protected AllowedCertificate(Parcel in) {
		Log.v("protected AllowedCertificate(in='", in, "')");

		// Must mirror writeToParcel's order; the id comes back as text and is parsed, so a session
		// entry written with id 0 reads back as 0.
		String[] data = new String[3];
		in.readStringArray(data);
		mId = Long.valueOf(data[0]);
		mName = data[1];
		mDomain = data[2];
	}

	@Override
	public int describeContents() {
		Log.v("public int describeContents()");

		return 0;
	}

	public static final Creator<AllowedCertificate> CREATOR = new Creator<AllowedCertificate>() {
		@Override
		public AllowedCertificate createFromParcel(Parcel in) {
			Log.v("public AllowedCertificate createFromParcel(in='", in, "')");

			return new AllowedCertificate(in);
		}

		@Override
		public AllowedCertificate[] newArray(int size) {
			return new AllowedCertificate[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Log.v("public void writeToParcel(dest='", dest, "', flags='", flags, "')");

		dest.writeStringArray(new String[] {String.valueOf(mId), mName, mDomain});
	}

	/**
	 *
	 * @param allowedCertificate The allowed certificate to compare.
	 * @return if the certificates are strictly identical.
	 */
	public boolean compare(AllowedCertificate allowedCertificate) {
		Log.v("public boolean compare(allowedCertificate='", allowedCertificate, "')");

		// True only when both name and domain are equal; a null name or domain in the argument
		// gives false, even if this object's field is null too.
		return !(allowedCertificate.getName() == null || !allowedCertificate.getName().equals(mName)) &&
						!(allowedCertificate.getDomain() == null || !allowedCertificate.getDomain().equals(mDomain));
	}
}
