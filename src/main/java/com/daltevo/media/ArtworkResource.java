/*
 * Carries an artwork URL and a profile ID between Android components as a Parcelable.
 * writeToParcel writes url then profileID, and CREATOR reads them back in that same order, so the
 * two methods must change together.
 */
package com.daltevo.media;

import android.os.Parcel;
import android.os.Parcelable;

public class ArtworkResource implements Parcelable
{
	String url;
	String profileID;
	
	/**
	 * Only CREATOR uses this, filling the fields after construction.
	 */
	private ArtworkResource() { }
	
	public ArtworkResource(String url, String profileID)
	{
		this.url=url;
		this.profileID=profileID;
	}
	
	public String getUrl() { return url; }
	public String getProfileID() { return profileID; }
	
	@Override public int describeContents()
	{
		return 0;
	};

	@Override public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(url);
		dest.writeString(profileID);
	}

	public static Parcelable.Creator<ArtworkResource> CREATOR = new Parcelable.Creator<ArtworkResource>()
	{
		@Override public ArtworkResource createFromParcel(Parcel source)
		{
			ArtworkResource result = new ArtworkResource();
			result.url = source.readString();
			result.profileID = source.readString();
			return result;
		}
		@Override public ArtworkResource[] newArray(int size)
		{
			return new ArtworkResource[size];
		}
	};
}
