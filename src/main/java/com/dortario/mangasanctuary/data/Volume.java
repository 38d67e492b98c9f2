/*
 * Holds one manga volume's data, builds it from JSON feeds and carries it between Android
 * components as a Parcelable. Parsing has two layers: parsePlanningVolumeData reads the basic
 * fields into a new Volume, and parseVolumeData adds detail fields such as ratings, EAN, price,
 * page count, flags and reviews; parseVolume and parseData run both. The shopping and
 * missing-volume parsers fill only id, title, release date, price and the adult flag. Dates arrive
 * as Unix seconds and are stored as milliseconds. writeToParcel and readFromParcel must keep the
 * same field order.
 */
package com.dortario.mangasanctuary.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortario.utillib.MyLogs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Volume implements Parcelable
{	
	public static SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
	public static SimpleDateFormat mSimpleDateFormatShort = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);
	
	public int mId = 0;
	public int mIdSerie = 0;
	public int mIdEdition = 0;
	public String mSerieTitlre = "";
	public String mEditionTitle = "";
	//note de manga-san
	public float mNoteMembers = 0;
	//note staff
	public float mNoteStaff = 0;
	//note membre
	public float mNoteUser = 0;
	public String mPrice = "";
	public String mEan = "";
	public String mNbPage = "";
	public String mTitle = "";
	public String mEditor = "";
	public String mPays = "";
	public String mType = "";
	public String mHtml = "";
	/**
	 * Parsers that read "date" set both mDate and mDateShort to the same milliseconds; the
	 * shopping parsers set only mDateShort, so mDate keeps its construction time.
	 */
	public Date mDate = new Date();
	public long mDateShort = 0;
	public String mImageName = "";
	public int mNbComment = 0;
	public String mUnivers = "";
	public String mDetail = "";
	public boolean mIsAdult = false;
	public boolean mIsInCollection = false;
	public boolean mIsInShopping = false;
	public String mUserComment = "";
	
	/**
	 * Filled from an "avis" array or from a parcel.
	 */
	public ArrayList<Comment> mCommentsList = new ArrayList<Comment>();
	
	public Volume()
	{
		
	}
	
	/**
	 * Only reachable through CREATOR, which rebuilds a Volume from parcelled data.
	 */
	private Volume(Parcel in)
	{
		readFromParcel(in);
	}
	
	/**
	 * Expects a top-level JSON array of volume objects holding only the basic keys; one object
	 * missing a required key throws JSONException and no list is returned.
	 */
	public static ArrayList<Object> parsePlanning(String feed) throws JSONException, ParseException
	{
		ArrayList<Object> newsList = new ArrayList<Object>();
		JSONArray array = new JSONArray(feed);
		for(int i = 0; i < array.length(); ++i)
		{
			newsList.add(parsePlanningVolumeData(array.getJSONObject(i)));
		}
		return newsList;
	}
	
	public String getImageUrl(String univers)
	{
		// Uses the univers argument rather than mUnivers; for id 42 the address ends in "/42.jpg".
		return "http://img.manga-sanctuary.com/app/volumes/"+univers+"/"+mId+".jpg";
	}
	
	/**
	 * The single object must carry both the basic keys and the detail keys (id_serie, note, ean,
	 * prix, nb_pages, html), otherwise JSONException is thrown.
	 */
	public static Volume parseVolume(String feed) throws JSONException, ParseException
	{
		JSONObject jObject = new JSONObject(feed);
		Volume v = parsePlanningVolumeData(jObject); 
    	v.parseVolumeData(jObject);
		return v;
	}
	
	/**
	 * Refreshes this instance in place instead of building a new one; optional keys that are
	 * absent keep their previous values.
	 */
	public void parseData(String feed) throws JSONException, ParseException
	{
		JSONObject jObject = new JSONObject(feed);
	    mId = jObject.getInt("id_volume");
	    mTitle = jObject.getString("titre");
	    // The editor is only taken from the feed while still empty, so a value already set by an
	    // earlier parse or a parcel is kept.
	    if(mEditor.equals(""))
	    	mEditor = jObject.getString("editeur");
	    mType = jObject.getString("type");
	    mImageName = jObject.getString("image");
    	// Seconds are multiplied as a long, so there is no int overflow; 1600000000 becomes
    	// 1600000000000 ms.
    	mDate = new Date(jObject.getLong("date")*1000);
    	mDateShort = jObject.getLong("date")*1000;
    	if(jObject.has("titre_serie"))
    	{
	    	mSerieTitlre = jObject.getString("titre_serie");
    	}
    	if(jObject.has("adulte"))
    	{
    		mIsAdult = jObject.getInt("adulte") == 1 ? true : false;
    	}
    	if(jObject.has("avis_user"))
    	{
	    	mUserComment = jObject.getString("avis_user");
    	}
    	if(jObject.has("univers"))
    	{
    		mUnivers = jObject.getString("univers");
    	}
    	
    	parseVolumeData(jObject);
	}
	
	/**
	 * Parses a standalone review array into a new list and does not touch any Volume.
	 */
	public static ArrayList<Comment> parseComment(String feed) throws JSONException, ParseException
	{
		JSONArray array = new JSONArray(feed);
		ArrayList<Comment> commentList = new ArrayList<>();
    	
    	for(int j = 0; j < array.length(); ++j)
    	{
    		JSONObject jobj = array.getJSONObject(j);
    		Comment c = new Comment();
    		c.mComment = jobj.getString("commentaire");
    		c.mDate = new Date(jobj.getLong("heure")*1000);
    		c.mPseudo = jobj.getString("pseudo");
    		commentList.add(c);
    	}
    	
		return commentList;
	}
	
	/**
	 * Required keys throw when missing; the optional ones keep the field defaults.
	 */
	private static Volume parsePlanningVolumeData(JSONObject jObject) throws JSONException, ParseException
	{
		Volume v = new Volume();
	    v.mId = jObject.getInt("id_volume");
	    v.mTitle = jObject.getString("titre");
	    v.mEditor = jObject.getString("editeur");
	    v.mType = jObject.getString("type");
	    v.mImageName = jObject.getString("image");
    	v.mDate = new Date(jObject.getLong("date")*1000);
    	v.mDateShort = jObject.getLong("date")*1000;
    	if(jObject.has("titre_serie"))
    	{
    		v.mSerieTitlre = jObject.getString("titre_serie");
    	}
    	if(jObject.has("adulte"))
    	{
    		v.mIsAdult = jObject.getInt("adulte") == 1 ? true : false;
    	}
    	if(jObject.has("avis_user"))
    	{
    		v.mUserComment = jObject.getString("avis_user");
    	}
    	if(jObject.has("univers"))
    	{
    		v.mUnivers = jObject.getString("univers");
    	}
    	return v;
	}
	
	/**
	 * The comments received replace those already held, so a volume fetched again keeps one copy.
	 */
	private void parseVolumeData(JSONObject obj) throws JSONException, ParseException
	{
		mIdSerie = obj.getInt("id_serie");
	    // Ratings are read with getInt, so they hold whole numbers despite the float fields.
	    mNoteMembers = obj.getInt("note");
	    if(obj.has("note_staff"))
	    {
	    	mNoteStaff = obj.getInt("note_staff");
	    }
	    if(obj.has("note_user"))
	    {
	    	mNoteUser = obj.getInt("note_user");
	    }
	    mEan = obj.getString("ean");
	    mPrice = obj.getString("prix");
	    mNbPage = obj.getString("nb_pages");
	    mHtml = obj.getString("html");
	    if(obj.has("univers"))
	    {
	    	mUnivers = obj.getString("univers");
	    }
	    if(obj.has("adulte"))
	    {
	    	mIsAdult = obj.getInt("adulte") == 1 ? true : false;
	    }
	    if(obj.has("avis_user"))
	    {
	    	mUserComment = obj.getString("avis_user");
	    }
	    if(obj.has("user_collection"))
	    {
	    	// Only the value 1 sets a flag to true; any other number gives false.
	    	mIsInCollection = obj.getInt("user_collection") == 1 ? true : false;
	    }
	    
	    if(obj.has("user_shopping"))
	    {
	    	mIsInShopping = obj.getInt("user_shopping") == 1 ? true : false;
	    }
	    
	    if(obj.has("avis"))
	    {
		    JSONArray arrayComment = obj.getJSONArray("avis");
		    mCommentsList.clear();
		    for(int j = 0; j < arrayComment.length(); ++j)
	    	{
	    		JSONObject jobj = arrayComment.getJSONObject(j);
	    		Comment c = new Comment();
	    		c.mComment = jobj.getString("commentaire");
	    		c.mDate = new Date(jobj.getLong("heure")*1000);
	    		c.mPseudo = jobj.getString("pseudo");
	    		mCommentsList.add(c);
	    	}
		    // mNbComment is updated only when "avis" is present; otherwise it keeps its previous
		    // count.
		    mNbComment = mCommentsList.size();
		    MyLogs.d("NbAvis : "+mCommentsList.size());
	    }
	}
	
	/**
	 * Each array element is one edition with id_edition, edition and a volumes array; the result
	 * flattens them and copies the edition id and title onto every volume, and an empty volumes
	 * array adds nothing.
	 */
	public static ArrayList<Object> parseVolumeFromShoppingOrMissing(final String feed) throws JSONException, ParseException
	{
		ArrayList<Object> volList = new ArrayList<Object>();
		JSONArray array = new JSONArray(feed);
		for(int i = 0; i < array.length(); ++i)
		{
			JSONObject obj = array.getJSONObject(i);
			JSONArray list = obj.getJSONArray("volumes");
			int idEdition = obj.getInt("id_edition");
			String editionTitle = obj.getString("edition");
			for(int j = 0; j < list.length(); ++j)
			{
				JSONObject objV = list.getJSONObject(j);
				Volume v = new Volume();
				v.mIdEdition = idEdition;
				v.mEditionTitle = editionTitle;
				
				v.mId = objV.getInt("id_volume");
				// The title key here is "volume", while other parsers use "titre" or "nom".
				v.mTitle = objV.getString("volume");
				v.mDateShort = objV.getLong("date_sortie")*1000;
				v.mPrice = objV.getString("prix");
				
				if(objV.has("adulte"))
				{
					v.mIsAdult = objV.getInt("adulte") == 1 ? true : false;
				}
				
    			volList.add(v);
			}
		}
		
		return volList;
	}
	
	public static ArrayList<Object> parseVolumeForShopping(final String feed) throws JSONException, ParseException
	{
		ArrayList<Object> volList = new ArrayList<Object>();
		JSONArray array = new JSONArray(feed);
		for(int j = 0; j < array.length(); ++j)
		{
			JSONObject objV = array.getJSONObject(j);
			Volume v = new Volume();
			
			v.mId = objV.getInt("id_volume");
			v.mTitle = objV.getString("nom");
			v.mDateShort = objV.getLong("date_sortie")*1000;
			v.mPrice = objV.getString("prix");
			// Every volume from this feed is marked as in the shopping list, since the feed itself
			// is that list.
			v.mIsInShopping = true;
			
			if(objV.has("adulte"))
			{
				v.mIsAdult = objV.getInt("adulte") == 1 ? true : false;
			}
			
			volList.add(v);
		}
		
		return volList;
	}
	
	@Override
	public String toString()
	{
		// Joins title, edition, editor and type with spaces and lowercases them; with title "A",
		// empty edition, editor "B" and type "C" it gives "a  b c", with a double space.
		String text = "";
		text += mTitle+" ";
		text += mEditionTitle+" ";
		text += mEditor+" ";
		text += mType;
		text = text.toLowerCase(Locale.FRANCE);
		return text;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The write order is the contract with readFromParcel; a new field must be added at the same
	 * position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mId);
		dest.writeInt(mIdSerie);
		dest.writeString(mTitle);
		
		// A null date is written as 0, so the reader rebuilds it as the epoch rather than null.
		if(mDate != null)
			dest.writeLong(mDate.getTime());
		else
			dest.writeLong(0);
		
		dest.writeLong(mDateShort);
		dest.writeString(mImageName);
		dest.writeInt(mNbComment);
		dest.writeString(mUnivers);
		dest.writeString(mDetail);
		dest.writeFloat(mNoteMembers);
		dest.writeFloat(mNoteStaff);
		dest.writeFloat(mNoteUser);
		dest.writeString(mUserComment);
		dest.writeString(mSerieTitlre);
		// Booleans travel as bytes 1 or 0, and readFromParcel compares each one with 1.
		dest.writeByte((byte) (mIsInCollection ? 1 : 0));
		dest.writeByte((byte) (mIsInShopping ? 1 : 0));
		dest.writeString(mEditor);
		dest.writeString(mType);
		dest.writeString(mPrice);
		dest.writeString(mEan);
		dest.writeString(mNbPage);
		dest.writeInt(mIdEdition);
		dest.writeString(mEditionTitle);
		dest.writeByte((byte) (mIsAdult ? 1 : 0));
		// The comment list is written last as a typed list, which relies on Comment being
		// Parcelable with the CREATOR used when reading.
		dest.writeTypedList(mCommentsList);
	}
	
	/**
	 * mHtml is not among the parcelled fields, so a Volume rebuilt from a parcel keeps an empty
	 * html string.
	 */
	public void readFromParcel(Parcel in)
	{
		mId = in.readInt();
		mIdSerie = in.readInt();
		mTitle = in.readString();
		mDate = new Date(in.readLong());
		mDateShort = in.readLong();
		mImageName = in.readString();
		mNbComment = in.readInt();
		mUnivers = in.readString();
		mDetail = in.readString();
		mNoteMembers = in.readFloat();
		mNoteStaff = in.readFloat();
		mNoteUser = in.readFloat();
		mUserComment = in.readString();
		mSerieTitlre = in.readString();
		mIsInCollection = in.readByte() == 1;
		mIsInShopping = in.readByte() == 1;
		mEditor = in.readString();
		mType = in.readString();
		mPrice = in.readString();
		mEan = in.readString();
		mNbPage = in.readString();
		mIdEdition = in.readInt();
		mEditionTitle = in.readString();
		mIsAdult = in.readByte() == 1;
		in.readTypedList(mCommentsList, Comment.CREATOR);
	}
	
	/**
	 * Android calls createFromParcel to rebuild a Volume and newArray to size arrays of them.
	 */
	public static final Parcelable.Creator<Volume> CREATOR = new Parcelable.Creator<Volume>()
	{
		@Override
		public Volume createFromParcel(Parcel source)
		{
			return new Volume(source);
		}
	
		@Override
		public Volume[] newArray(int size)
		{
			return new Volume[size];
		}
	};
}
