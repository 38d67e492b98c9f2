/*
 * Shows every comment of one news item and lets the user add a comment. The news comes from
 * newInstance, is saved as a Parcelable in onSaveInstanceState, and is read back in onCreate
 * before super.onCreate runs. The item id, the request strings and the comment list all come from
 * mNews. setCommentList writes a new list and its count back into mNews.
 */
package com.dortario.mangasanctuary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;

import com.dortario.mangasanctuary.data.Comment;
import com.dortario.mangasanctuary.data.News;
import com.dortario.mangasanctuary.data.Parsers;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Affiche la liste étendue de tous les commentaires d'une actualité 
 * 
 **/
public class Fragment_MoreComment_News extends AbstractFragment_MoreComments {
	/**
	 * Bundle key under which mNews is saved and restored.
	 */
	private static final String NEWS = "param2";

	private News mNews;

	public static Fragment_MoreComment_News newInstance(String universType, News news) {
		Fragment_MoreComment_News fragment = new Fragment_MoreComment_News();
		fragment.setCurrentUnivers(universType);
		fragment.setNews(news);
		return fragment;
	}
	
	public void setNews(News news) {
		mNews = news;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(NEWS, mNews);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// The news is restored before super.onCreate, so mNews is already set when the base
			// class's onCreate runs.
			mNews = savedInstanceState.getParcelable(NEWS);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getItemId() {
		return mNews.mId;
	}

	@Override
	public String getGetAllCommentsRequestString()  {
		// start=0 requests the comments from the first one on.
		return getString(R.string.news_request)+mCurrentUnivers+"&id="+mNews.mId+"&start=0";
	}

	@Override
	public   ArrayList<Comment> parseCommentList(String result) throws JSONException, ParseException {
		return Parsers.parseComment(result);
	}

	@Override
	public String getSendCommentRequestString() {
		return getString(R.string.add_comment_request_news);
	}

	@Override
	public void showAddCommentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Votre commentaire");

		// Set up the input
		final EditText input = new EditText(getActivity());
		input.setLines(5);
		input.setGravity(Gravity.TOP);
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The typed text goes to SendCommentTask as its only argument; no check on it is
				// made here.
				String m_Text = input.getText().toString();
				SendCommentTask task = new SendCommentTask();
				task.execute(new String[] { m_Text });
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builder.show();
	}

	@Override
	public ArrayList<Comment> getCommentList() {
		return mNews.mCommentsList;
	}

	@Override
	public void setCommentList(ArrayList<Comment> commentList) {
		mNews.mCommentsList = commentList;
		// mNbComment is kept equal to the size of the list just stored.
		mNews.mNbComment = commentList.size();
	}
}
