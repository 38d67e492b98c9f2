/*
 * Converts JSON responses into News, Comment, Serie and Volume objects. Public entry points build
 * a JSONArray or JSONObject from the raw string and pass each element to private helpers.
 * parseNews handles news items, parseBddSerieData the base series fields, and parseSerieData the
 * genres, editions and volumes. Required keys are read with getString, getInt or getLong, which
 * throw JSONException when the key is absent; optional keys are checked with has() first and
 * otherwise keep the model's defaults. Server timestamps arrive in seconds and are multiplied by
 * 1000 into milliseconds.
 */
package com.dortario.mangasanctuary.data;

import com.dortario.utillib.MyLogs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parsers {
	
	/**
	 * These formatters are shared statics; in this class only the short one is used, to strip the
	 * time of day from news dates.
	 */
	public static SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.FRANCE);
	public static SimpleDateFormat mSimpleDateFormatShort = new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE);

	/**
	 * With isFirstRequest the response is a two-element array: element 0 is a single news object
	 * and element 1 is the array of further news. Otherwise element 0 alone holds the array. For
	 * example [{A}, [{B}, {C}]] yields A, B, C in that order, with the standalone item first.
	 */
	public static ArrayList<News> parseNewsList(String data, boolean isFirstRequest) throws JSONException, ParseException {

		ArrayList<News> newsList = new ArrayList<News>();

		JSONArray array = new JSONArray(data);
		JSONArray newsArray = null;
		
		if(isFirstRequest) {
			
			News lastNews = parseNews(array.getJSONObject(0));
			newsList.add(lastNews);
			newsArray = array.getJSONArray(1);
		}
		else {

			newsArray = array.getJSONArray(0);
		}

		for (int i = 0; i < newsArray.length(); i++) {

			News news = parseNews(newsArray.getJSONObject(i));

			newsList.add(news);
		}

		return newsList;
	}
	
	/**
	 * Each element must carry "commentaire", "pseudo" and "heure" in seconds; for example, heure
	 * 1500 becomes a Date of 1,500,000 ms. An empty array gives an empty list.
	 */
	public static ArrayList<Comment> parseNewsComments(String data) throws JSONException, ParseException {
		
		JSONArray commentsArray = new JSONArray(data);
		ArrayList<Comment> comments = new ArrayList<Comment>();
		
		for (int j = 0; j < commentsArray.length(); j++) {

			JSONObject jobj = commentsArray.getJSONObject(j);
			Comment comment = new Comment();

			comment.mComment = jobj.getString("commentaire");
			comment.mDate = new Date(jobj.getLong("heure") * 1000);
			comment.mPseudo = jobj.getString("pseudo");

			comments.add(comment);
		}
		
		return comments;
	}

	private static News parseNews(JSONObject jobject) throws JSONException,
			ParseException {

		News news = new News();

		news.mId = jobject.getInt("id");
		news.mTitle = jobject.getString("titre");
		news.mHeader = jobject.getString("entete");
		news.mHtml = jobject.getString("html");
		news.mDate = new Date(jobject.getLong("date") * 1000);
		// Formats the date as yyyy-MM-dd and parses it back, which drops hours, minutes and
		// seconds. A 14:30 timestamp becomes 00:00 of the same day in the default time zone,
		// giving a per-day key.
		news.mDateShort = Parsers.mSimpleDateFormatShort.parse(Parsers.mSimpleDateFormatShort.format(news.mDate)).getTime();
		news.mAuthor = jobject.getString("auteur");
		news.mType= jobject.getString("categorie");

		// A missing count leaves mNbComment at 0, which also keeps the comment list out of the
		// parcel.
		if (jobject.has("nb_commentaires")) {

			news.mNbComment = jobject.getInt("nb_commentaires");
		}

		if (jobject.has("commentaires")) {

			JSONArray comments = jobject.getJSONArray("commentaires");

			for (int j = 0; j < comments.length(); j++) {

				JSONObject jobj = comments.getJSONObject(j);

				Comment comment = new Comment();

				comment.mComment = jobj.getString("commentaire");
				comment.mDate = new Date(jobj.getLong("heure") * 1000);
				comment.mPseudo = jobj.getString("pseudo");

				news.mCommentsList.add(comment);
			}
		}

		return news;
	}

	/**
	 * Expects an array of full series objects in the keyed layout that parseBddSerieData reads.
	 */
	public static ArrayList<Serie> parseBdd(String data) throws JSONException,
			ParseException {

		ArrayList<Serie> newsList = new ArrayList<Serie>();

		JSONArray planningArray = new JSONArray(data);

		for (int i = 0; i < planningArray.length(); i++) {

			Serie bdd = parseBddSerieData(planningArray.getJSONObject(i));

			newsList.add(bdd);
		}

		return newsList;
	}
	
	/**
	 * Compact layout: each element is a positional array [id, title, type, note, image, adult].
	 * newParseBddSerieData reads it into a Serie with only those fields set.
	 */
	public static ArrayList<Object> newParseBdd(String data) throws JSONException,
	ParseException {

	ArrayList<Object> newsList = new ArrayList<Object>();

	JSONArray planningArray = new JSONArray(data);

	for (int i = 0; i < planningArray.length(); i++) {

		Object bdd = newParseBddSerieData(planningArray.getJSONArray(i));

		newsList.add(bdd);
	}

	return newsList;
}
	
	/**
	 * Each result object needs both the base series keys and the "genres", "nb_editions" and
	 * "editions" entries, because parseSerieData reads them without has() checks.
	 */
	public static ArrayList<Object> parseSearchResult(String data) throws JSONException,
	ParseException {

		ArrayList<Object> listSerie = new ArrayList<Object>();

		JSONArray seriesArray = new JSONArray(data);
		int nbSeries = seriesArray.length();

		for (int i = 0; i < nbSeries; i++) {

			JSONObject serieObject = seriesArray.getJSONObject(i);
			Serie serie = parseBddSerieData(serieObject);
			parseSerieData(serieObject, serie);

			listSerie.add(serie);
		}

		return listSerie;
	}
	
	public static Serie parseSerieDetail(String data) throws JSONException,
	ParseException {
		JSONObject jsonObject = new JSONObject(data);

		
			// Order matters here: parseSerieData copies the universe, adult flag and title from
			// the Serie onto each Volume, so the base fields must be filled first.
			Serie serie = parseBddSerieData(jsonObject);
			parseSerieData(jsonObject, serie);

		return serie;
	}
	
	/**
	 * Collection entries use their own key names ("titre_serie", "id_serie", "note") and a
	 * different edition layout, so they are parsed inline rather than through parseBddSerieData.
	 * Every volume of every edition is flattened into mEditionList and marked as owned and not in
	 * the shopping list.
	 */
	public static ArrayList<Object> parseCollection(String data) throws JSONException,
	ParseException {

		ArrayList<Object> listSerie = new ArrayList<Object>();

		JSONArray seriesArray = new JSONArray(data);
		int nbSeries = seriesArray.length();

		for (int i = 0; i < nbSeries; i++) {

			JSONObject serieObject = seriesArray.getJSONObject(i);
			
			Serie serie = new Serie();
			
			serie.mTitle = serieObject.getString("titre_serie");
			serie.mId = serieObject.getInt("id_serie");
			serie.mType = serieObject.getString("type");
			if(serieObject.has("adulte"))
				serie.mIsAdult = serieObject.getInt("adulte")==1;
			if(serieObject.has("details"))
				serie.mDetail = serieObject.getString("details");
			if(serieObject.has("avis_user"))
				serie.mUserComment = serieObject.getString("avis_user");
			serie.mNoteMembers = serieObject.getInt("note");
			if(serieObject.has("note_staff"))
				serie.mNoteStaff = serieObject.getInt("note_staff");
			if(serieObject.has("note_user"))
				serie.mNoteUser = serieObject.getInt("note_user");
			
			JSONArray editionsArray = serieObject.getJSONArray("editions");
			int nbEdition = editionsArray.length();
			
			for(int j=0;j<nbEdition;++j) {
				JSONObject edition = editionsArray.getJSONObject(j);
				
				// Editions are told apart only by this "title::country" label, which is copied
				// onto each volume; title X and country Y give "X::Y".
				String editionTitle = edition.getString("titre_edition")+"::"+edition.getString("pays");
				edition.getInt("id_edition");
				
				JSONArray volumesArray = edition.getJSONArray("volumes");
				int nbVolume = volumesArray.length();
				
				for(int k=0;k<nbVolume;++k) {
					
					JSONObject volumeObject = volumesArray.getJSONObject(k);
					
					Volume vol = new Volume();
					
					vol.mSerieTitlre = serie.mTitle;
					vol.mEditor = editionTitle;
					vol.mId = volumeObject.getInt("id_volume");
					// The volume number gets a "#" prefix, so volume "3" becomes "#3".
					vol.mTitle = "#"+volumeObject.getString("volume");
					
	
					vol.mIsAdult = serie.mIsAdult;
					if(volumeObject.has("date"))
						vol.mDateShort = volumeObject.getLong("date")*1000;
					vol.mIsInCollection = true;
					vol.mIsInShopping = false;
	
					serie.mEditionList.add(vol);
				}
			}
			
			
			if(serieObject.has("avis")) {
				
				JSONArray comments = serieObject.getJSONArray("avis");
	
				for (int j = 0; j < comments.length(); j++) {
	
					JSONObject jobj = comments.getJSONObject(j);
	
					Comment comment = new Comment();
	
					comment.mComment = jobj.getString("commentaire");
					comment.mDate = new Date(jobj.getLong("heure") * 1000);
					comment.mPseudo = jobj.getString("pseudo");
	
					serie.mCommentsList.add(comment);
				}
			}

			listSerie.add(serie);
		}

		return listSerie;
	}
	
	/**
	 * Uses the same element layout as parseNewsComments: "commentaire", "pseudo" and "heure" in
	 * seconds.
	 */
	public static ArrayList<Comment> parseComment(String data) throws JSONException, ParseException {
		
		JSONArray commentsArray = new JSONArray(data);
		ArrayList<Comment> comments = new ArrayList<Comment>();
		
		for (int j = 0; j < commentsArray.length(); j++) {

			JSONObject jobj = commentsArray.getJSONObject(j);
			Comment comment = new Comment();

			comment.mComment = jobj.getString("commentaire");
			comment.mDate = new Date(jobj.getLong("heure") * 1000);
			comment.mPseudo = jobj.getString("pseudo");

			comments.add(comment);
		}
		
		return comments;
	}

	/**
	 * Required keys are id_serie, titre, type, image, infos, note and adulte; the rest are
	 * optional. An adulte value of 1 sets the adult flag, and any other integer clears it.
	 */
	private static Serie parseBddSerieData(JSONObject jobject)
			throws JSONException, ParseException {

		Serie serie = new Serie();

		serie.mId = jobject.getInt("id_serie");
		serie.mTitle = jobject.getString("titre");
		serie.mType = jobject.getString("type");
		serie.mImageName = jobject.getString("image");
			
		serie.mHtml = (jobject.getString("infos"));
		serie.mNoteMembers = jobject.getInt("note");
		serie.mIsAdult = jobject.getInt("adulte")==1;
		if(jobject.has("avis_user"))
			serie.mUserComment = (jobject.getString("avis_user"));
		if(jobject.has("note_staff"))
			serie.mNoteStaff = jobject.getInt("note_staff");
		if(jobject.has("note_user"))
			serie.mNoteUser = jobject.getInt("note_user");
		if(jobject.has("details"))
			serie.mDetail = jobject.getString("details");
		if(jobject.has("univers"))
			serie.mUnivers = jobject.getString("univers");
		if (jobject.has("avis")) {
			

			JSONArray comments = jobject.getJSONArray("avis");

			for (int j = 0; j < comments.length(); j++) {

				JSONObject jobj = comments.getJSONObject(j);

				Comment comment = new Comment();

				comment.mComment = jobj.getString("commentaire");
				comment.mDate = new Date(jobj.getLong("heure") * 1000);
				comment.mPseudo = jobj.getString("pseudo");

				serie.mCommentsList.add(comment);
			}
			
			// The count is taken from the parsed list, so here it matches the comments that will
			// be parceled; without "avis" it stays at 0.
			serie.mNbComment = serie.mCommentsList.size();
		}
		
		
		return serie;
	}
	
	/**
	 * The index order must match the server's compact array: 0 id, 1 title, 2 type, 3 note, 4
	 * image, 5 adult flag, where 1 means adult.
	 */
	private static Serie newParseBddSerieData(JSONArray jobject)
	throws JSONException, ParseException {

		Serie serie = new Serie();

		serie.mId = jobject.getInt(0);
		serie.mTitle = jobject.getString(1);
		serie.mType = jobject.getString(2);
		serie.mNoteMembers = jobject.getInt(3);
		serie.mImageName = jobject.getString(4);
		serie.mIsAdult = jobject.getInt(5)==1;
		
		return serie;
	}
	
	
	/**
	 * Fills the given Serie in place rather than returning a new one. Genres come from the "nom"
	 * of each genre object. Each edition's volumes are appended to mEditionList, labelled
	 * "name::country" and stamped with the series' universe, adult flag and title.
	 */
	private static void parseSerieData(JSONObject jobject, Serie serie)
			throws JSONException, ParseException {

		JSONArray genres = jobject.getJSONArray("genres");

		for (int i = 0; i < genres.length(); ++i) {

			serie.mGenre.add(genres.getJSONObject(i).getString("nom"));
		}

		serie.mNbEdition = jobject.getInt("nb_editions");

		JSONArray editions = jobject.getJSONArray("editions");

		for (int i = 0; i < editions.length(); ++i) {

			JSONObject edObject = editions.getJSONObject(i);

			String name = edObject.getString("nom") + "::" + edObject.getString("pays");

			JSONArray volumes = edObject.getJSONArray("volumes");
			
			for (int j = 0; j < volumes.length(); ++j) {

				Volume volume = new Volume();
				JSONObject volObject = volumes.getJSONObject(j);

				volume.mId = volObject.getInt("id");
				volume.mImageName = volObject.getString("image");
				volume.mTitle = volObject.getString("volume");

				volume.mEditor = name;
				volume.mUnivers = serie.mUnivers;
				volume.mIsAdult = serie.mIsAdult;
				volume.mSerieTitlre = serie.mTitle;
				
				// If the date, collection or shopping keys are absent, the Volume defaults stay
				// untouched; the two membership flags are true only for the integer 1.
				if(volObject.has("date"))
					volume.mDateShort = volObject.getLong("date") * 1000L;
				
				if(volObject.has("user_collec"))
					volume.mIsInCollection = volObject.getInt("user_collec")==1;
				
				if(volObject.has("user_shopping"))
					volume.mIsInShopping = volObject.getInt("user_shopping")==1;
				MyLogs.d("Volume in collection : "+volume.mId+" - "+volume.mIsInCollection);
				serie.mEditionList.add(volume);
			}
		}
	}
	
	/**
	 * Reads the user's release planning: each element must carry id_volume, editeur, titre and
	 * date_sortie in seconds, which is converted to milliseconds.
	 */
	public static ArrayList<Object> parsePlanningPerso(String data) throws JSONException,
	ParseException {
		
		ArrayList<Object> volumeList = new ArrayList<Object>();
		
		JSONArray volumeArray = new JSONArray(data);
		
		for(int i=0; i<volumeArray.length();++i) {
			
			Volume vol = new Volume();
			
			JSONObject obj = volumeArray.getJSONObject(i);
			
			vol.mId = obj.getInt("id_volume");
			vol.mEditor = obj.getString("editeur");
			vol.mTitle = obj.getString("titre");
			vol.mDateShort = obj.getLong("date_sortie")*1000;
			
			volumeList.add(vol);
		}
		
		return volumeList;
	}

}
