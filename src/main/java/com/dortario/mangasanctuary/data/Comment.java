/*
 * Holds one user comment (pseudo, text, date) and passes it between components as a Parcelable.
 * Fields are written and read in the same order: pseudo, date as epoch milliseconds, then text.
 */
package com.dortario.mangasanctuary.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class Comment implements Parcelable {



	public String mPseudo = "";
	public String mComment = "";
	
	public Date mDate;
	
	
	public Comment() {

	}

	
	private Comment(Parcel in) {

		readFromParcel(in);
	}
	
	/**
	 * Builds a sample comment: the argument becomes the pseudo, the date is the current time and
	 * the text is fixed.
	 */
	public Comment(String test) {
		mPseudo = test;
		mDate = Calendar.getInstance().getTime();
		mComment = "Coucou";
	}
	
	

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(mPseudo);
		// mDate must be set before parceling; the no-argument constructor leaves it null.
		dest.writeLong(mDate.getTime());
		dest.writeString(mComment);
	}
	
	public void readFromParcel(Parcel in) {

        mPseudo = in.readString();
        mDate = new Date(in.readLong());
        mComment = in.readString();
    }
	
	public static final Parcelable.Creator<Comment> CREATOR
    		= new Parcelable.Creator<Comment>() {
	   		@Override
	   		public Comment createFromParcel(Parcel in) {
	   			return new Comment(in);
	   		}
	
	   		@Override
	   		public Comment[] newArray(int size) {
	   			return new Comment[size];
	   		}
		};
}
