/*
 * Models a series with its notes, texts, comments and volumes; the Parsers methods fill it and it
 * is passed between components as a Parcelable. writeToParcel and readFromParcel must list the
 * same fields in the same order, with the comment list written only when mNbComment is positive.
 * computeCommentString turns the comment list into HTML. filterByCat builds a Filter that selects
 * series of one type from a given list.
 */
package com.dortario.mangasanctuary.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Filter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

public class Serie implements Parcelable {

	/**
	 * Keeps series by id in insertion order. Putting an existing id again replaces the series but
	 * keeps its original position.
	 */
	static public class Collection {

		public LinkedHashMap<Integer, Serie> mSerieTable = new LinkedHashMap<Integer, Serie>();
	}

	public static SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
	public static SimpleDateFormat mSimpleDateFormatShort = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.FRANCE);

	public int mId = 0;
	public float mNoteMembers = 0;
	public float mNoteStaff = 0;
	public float mNoteUser = 0;
	public String mPrice = "";
	public String mTitle = "";
	public String mType = "";
	public String mImageName = "";
	public String mUserComment = "";
	public ArrayList<String> mGenre = new ArrayList<String>();
	public String mHtml = "";
	public int mNbComment = 0;
	public int mNbEdition = 0;
	public String mCommentsString = "";
	public String mUnivers = "";
	public String mDetail = "";
	public boolean mIsAdult = false;

	public ArrayList<Comment> mCommentsList = new ArrayList<Comment>();
	public ArrayList<Volume> mEditionList = new ArrayList<Volume>();

	public Serie() {

	}

	private Serie(Parcel in) {

		readFromParcel(in);
	}

	/**
	 * Uses neither this instance nor the constraint passed to filter(): performFiltering walks
	 * volumeList and keeps series whose mType equals catName exactly, case included.
	 */
	public Filter filterByCat(final CharSequence catName, final ArrayList<Serie> volumeList) {
		Filter filter = new Filter() {

			@Override
			protected void publishResults(CharSequence constraint,
					Filter.FilterResults results) {
				
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				ArrayList<Serie> results = new ArrayList<Serie>();
				
				

				Iterator<Serie> iterator = volumeList
						.iterator();

				while (iterator.hasNext()) {

					Serie volume = (Serie) iterator.next();

					if (volume.mType.equals(catName.toString())) {
						results.add(volume);
					}
				}

				filterResults.values = results;
				
				return filterResults;
			}
		};
		
		return filter;
	}

	/**
	 * Joins the base path, the universe name, the id and ".jpg"; for universe "u" and id 42 the
	 * path ends in "/u/42.jpg".
	 */
	public String getImageUrl(String univers) {

		String url = "http://img.comics-shelf.example/app/series/" + univers
				+ "/" + mId + ".jpg";
		return url;
	}

	/**
	 * Appends to mCommentsString without clearing it, so a second call adds every comment again.
	 * Each comment becomes an hr plus a div holding the HTML-escaped pseudo (empty when null), the
	 * date as yyyy-MM-dd HH:mm:ss and the comment text.
	 */
	public void computeCommentString() {

		Iterator<Comment> iterator = mCommentsList.iterator();
		
		while(iterator.hasNext()) {
			
			Comment comment = iterator.next();
			
			mCommentsString += "<hr/>" + "<div class=\"appcomment\"><p><span class=\"author\">"+
								TextUtils.htmlEncode(comment.mPseudo != null ? comment.mPseudo : "") + "</span> : " + mSimpleDateFormat.format(comment.mDate) + "</p>" + comment.mComment + "</div>";
		}
	}
	
	@Override
	public String toString() {

		String s = "--\n\n" + "$$$$$$$$$$$ News Info $$$$$$$$$$\n";

		return s + "Id : " + mId + "\n" + "Title : " + mTitle + "\n"
				+ "ImageUrl : " + mImageName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(mId);
		dest.writeString(mTitle);
		dest.writeString(mImageName);
		dest.writeFloat(mNoteMembers);
		dest.writeFloat(mNoteStaff);
		dest.writeFloat(mNoteUser);
		dest.writeString(mType);
		dest.writeString(mHtml);
		dest.writeInt(mNbComment);
		dest.writeString(mUnivers);
		dest.writeString(mDetail);
		dest.writeString(mUserComment);

		// The count, not the list size, guards this write; readFromParcel uses the same test, so
		// both sides agree on whether a list follows.
		if (mNbComment > 0) {
			dest.writeTypedList(mCommentsList);
		}
	}

	public void readFromParcel(Parcel in) {

		mId = in.readInt();
		mTitle = in.readString();
		mImageName = in.readString();
		mNoteMembers = in.readFloat();
		mNoteStaff = in.readFloat();
		mNoteUser = in.readFloat();
		mType = in.readString();
		mHtml = in.readString();
		mNbComment = in.readInt();
		mUnivers = in.readString();
		mDetail = in.readString();
		mUserComment = in.readString();

		if (mNbComment > 0) {
			in.readTypedList(mCommentsList, Comment.CREATOR);
		}
	}

	public static final Parcelable.Creator<Serie> CREATOR = new Parcelable.Creator<Serie>() {
		@Override
		public Serie createFromParcel(Parcel in) {
			return new Serie(in);
		}

		@Override
		public Serie[] newArray(int size) {
			return new Serie[size];
		}
	};
}
