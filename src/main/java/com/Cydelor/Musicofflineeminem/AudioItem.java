package com.Cydelor.Musicofflineeminem;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset shipped with the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

	/** The track's kind, named in lower case by the resource array of track types. */
	public enum Type {
		ASSET, REMOTE, STREAM;

		public boolean isStream() {
			return this == STREAM;
		}

		static Type parse(String name) {
			try {
				return (name == null) ? ASSET : valueOf(name.trim().toUpperCase(Locale.US));
			} catch (IllegalArgumentException e) {
				return ASSET;
			}
		}
	}

	public String title = "";
	public String description = "";
	public String uri = "";
	public String album = "";
	public String artist = "";
	public String year = "";
	public Type type = Type.ASSET;

	private static final AudioItem EMPTY = new AudioItem();

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = (uri == null) ? "" : uri;
		this.title = (title == null) ? "" : title;
		this.description = (description == null) ? "" : description;
		this.type = type;
	}

	public static AudioItem emptyItem() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isRemote() {
		return type != Type.ASSET;
	}

	/** A remote item whose uri is a web address, which a share message carries along. */
	public boolean isWebLink() {
		return isRemote() && uri != null && uri.toLowerCase(Locale.US).matches("^https?://.+");
	}

	public static boolean areEqual(AudioItem a, AudioItem b) {
		return Equality.equal(a, b);
	}

	/** Trims the uri and drops trailing slashes, so that two spellings of one address compare equal. */
	public static String normalizeUri(String uri) {
		String s = (uri == null) ? "" : uri.trim();
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return type == other.type && Equality.equal(uri, other.uri) && Equality.equal(title, other.title)
				&& Equality.equal(description, other.description) && Equality.equal(album, other.album)
				&& Equality.equal(artist, other.artist) && Equality.equal(year, other.year);
	}

	@Override
	public int hashCode() {
		return (uri == null ? 0 : uri.hashCode()) * 31 + type.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.description = in.readString();
			item.uri = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
