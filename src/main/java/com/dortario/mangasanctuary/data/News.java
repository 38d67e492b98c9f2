/*
 * Represents one news item with its comment list, and restores the latest news list from the app's
 * cached JSON. getLastNewsFromCache reads the string stored under "news_" plus the universe name
 * in the default SharedPreferences. It hands that string to Parsers.parseNewsList in the
 * first-request layout. Parceling writes the fields in a fixed order, and writes the comment list
 * only when the comment count is positive; readFromParcel reads them back in the same order.
 */
package com.dortario.mangasanctuary.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.dortario.utillib.MyLogs;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class News implements Parcelable {

	public int mId = 0;
	public String mTitle = "";
	public String mHeader = "";
	public String mHtml = "";
	public Date mDate;
	/**
	 * Holds the same instant as mDate cut to midnight by Parsers.parseNews, so items from one day
	 * share this value.
	 */
	public long mDateShort;
	public String mAuthor = "";
	public String mType = "";
	
	public int mNbComment = 0;
	public ArrayList<Comment> mCommentsList = new ArrayList<Comment>();
	
	
	public News() {
		
	}
	
	

	public static ArrayList<News> getLastNewsFromCache(Context c, String univers) {
		
		ArrayList<News> newsList = new ArrayList<News>();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String lastResult = sp.getString("news_"+univers, "");
        
        // An absent or empty cache entry skips parsing and gives an empty list; a malformed entry
        // also ends as an empty list through the catch blocks below.
        if(!lastResult.equals("")) {

        	try {
				newsList = Parsers.parseNewsList(lastResult, true);
				MyLogs.t("NewsList parsed from SharedPreference");
			} catch (JSONException e) {
				newsList = new ArrayList<News>();
				e.printStackTrace();
			} catch (ParseException e) {
				newsList = new ArrayList<News>();
				e.printStackTrace();
			}
        }
		
		return newsList;
	}
	
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeInt(mId);
		dest.writeString(mTitle);
		dest.writeString(mHeader);
		dest.writeString(mHtml);
		dest.writeLong(mDate.getTime());
		dest.writeLong(mDateShort);
		dest.writeString(mAuthor);
		dest.writeString(mType);
		dest.writeInt(mNbComment);
		
		// The count, not the list size, decides whether the list is written; readFromParcel tests
		// the same count so the reads stay aligned with the writes.
		if(mNbComment>0) {
			dest.writeTypedList(mCommentsList);
		}
	}
	
	public void readFromParcel(Parcel in) {

        mId = in.readInt();
        mTitle = in.readString();
        mHeader = in.readString();
        mHtml = in.readString();
        mDate = new Date(in.readLong());
        mDateShort = in.readLong();
        mAuthor = in.readString();
        mType = in.readString();
        mNbComment = in.readInt();
    	// A fresh list is made so that re-reading into an existing object drops its old comments.
    	mCommentsList = new ArrayList<Comment>();
        
        if(mNbComment>0) {

        	in.readTypedList(mCommentsList, Comment.CREATOR);
        }
    }
	
	private News(Parcel in) {

		this();
		readFromParcel(in);
	}
	
	public static final Parcelable.Creator<News> CREATOR
    		= new Parcelable.Creator<News>() {
	   		@Override
	   		public News createFromParcel(Parcel in) {
	   			return new News(in);
	   		}
	
	   		@Override
	   		public News[] newArray(int size) {
	   			return new News[size];
	   		}
		};

	@Override
	public String toString() {

		String s = "--\n\n"
				+ "$$$$$$$$$$$ News Info $$$$$$$$$$\n";

		return s + "Id : " + mId + "\n" + "Title : "
				+ mTitle + "\n" + "Header : " + mHeader + "\n" + "NbComment : "
				+ mNbComment;
	}
}
