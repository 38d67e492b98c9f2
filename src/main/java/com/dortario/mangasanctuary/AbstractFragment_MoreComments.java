/*
 * Fetches a comment list over HTTP when the fragment is created, shows it in a comment web view,
 * and lets a connected user post a new comment. Subclasses supply the item id, both request URLs,
 * parsing and storage of the list, and the add-comment dialog. The fetch task appends user and
 * session ids to the subclass URL, parses the reply with parseCommentList, stores it with
 * setCommentList and reloads the view. The send task posts the text, parses the reply with
 * Parsers.parseComment, then stores and shows it. Pausing cancels both tasks, resuming restarts a
 * cancelled fetch, and the univers string survives recreation through the state bundle.
 */
package com.dortario.mangasanctuary;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortario.mangasanctuary.data.Comment;
import com.dortario.mangasanctuary.data.Parsers;
import com.dortario.mangasanctuary.data.User;
import com.dortario.mangasanctuary.interfaces.FragmentInteractionListener;
import com.dortario.mangasanctuary.widget.MyWebViewForComments;
import com.dortario.utillib.MyLogs;
import com.dortario.utillib.RequestManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public abstract class AbstractFragment_MoreComments extends Fragment {

    /**
     * Bundle key under which mCurrentUnivers is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String UNIVERS = "param3";
    public String mCurrentUnivers = "";
    /**
     * Host activity, set in onAttach and cleared in onDetach; the cancel callbacks and the send
     * result check it for null.
     */
    public FragmentInteractionListener mListener;
    /**
     * Looked up once on the first onResume and reused; the cast requires the host to be an
     * Activity_Main.
     */
    private ActionBar mActionBar;
    public GetAllCommentsTask mGetAllCommentsTask = null;
    public SendCommentTask mSendCommentTask = null;
    public MyWebViewForComments mMyWebViewForComments = null;

    public void setCurrentUnivers(String currentUnivers) {
        mCurrentUnivers = currentUnivers;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(UNIVERS, mCurrentUnivers);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLogs.t("Fragment_MoreComment - onCreate");
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only a recreated fragment reads the saved value; a fresh one keeps what
            // setCurrentUnivers set.
            mCurrentUnivers = savedInstanceState.getString(UNIVERS);
        }
        setHasOptionsMenu(true);
        // The fetch starts before any view exists; onAttach has already set mListener, which
        // onPreExecute uses. The empty argument is not read by doInBackground.
        mGetAllCommentsTask = new GetAllCommentsTask();
        mGetAllCommentsTask.execute("");

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onAttach(Activity activity) {
        MyLogs.t("Fragment_MoreComment - onAttach");
        super.onAttach(activity);
        try {
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActionBar == null) {
            mActionBar = ((Activity_Main) getActivity()).getSupportActionBar();
        }
        // Standard navigation, a fixed title and no subtitle are set on every resume.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setTitle("Commentaires");
        mActionBar.setSubtitle(null);
        // A fetch that a pause cancelled before it finished starts again.
        if (mGetAllCommentsTask != null && mGetAllCommentsTask.isCancelled()) {
            mGetAllCommentsTask = new GetAllCommentsTask();
            mGetAllCommentsTask.execute("");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mListener != null) {
            mListener.sendGAView("Liste commentaire");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Both tasks are cancelled when the fragment pauses, so results never arrive in a paused
        // fragment. A fetch that is cancelled this way is restarted on resume.
        if (mGetAllCommentsTask != null && mGetAllCommentsTask.getStatus() != AsyncTask.Status.FINISHED) {
            mGetAllCommentsTask.cancel(true);
        }
        // The send task is cancelled whatever its state and, unlike the fetch, is not restarted on
        // resume.
        if (mSendCommentTask != null) {
            mSendCommentTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_comments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mMyWebViewForComments = (MyWebViewForComments) view.findViewById(R.id.news_comments_webview);
        mMyWebViewForComments.setEmptyView((TextView) view.findViewById(R.id.emptyView));
        // Shows whatever list the subclass holds now; the fetch result replaces it later in
        // onPostExecute.
        mMyWebViewForComments.loadData(getCommentList(), true);
        ((TextView) view.findViewById(R.id.news_detail_add_comment)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a connected user gets the add-comment dialog; otherwise the connection
                // dialog is shown.
                if (mListener != null && mListener.isUserConnected()) {
                    showAddCommentDialog();
                } else {
                    mListener.showConnectionDialog();
                }
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sent as the news_id field when a comment is posted.
     */
    public abstract int getItemId();

    public abstract ArrayList<Comment> getCommentList();

    /**
     * Called by both tasks; SendCommentTask calls it from doInBackground, so on the worker thread.
     */
    public abstract void setCommentList(ArrayList<Comment> comments);

    public abstract void showAddCommentDialog();

    /**
     * A JSONException or ParseException is only logged, and the current list stays in place.
     */
    public abstract ArrayList<Comment> parseCommentList(String result) throws JSONException, ParseException;

    /**
     * The fetch appends "&user_id=…&id_session=…", so this URL already needs a query part for
     * those to join it.
     */
    public abstract String getGetAllCommentsRequestString();

    public abstract String getSendCommentRequestString();

    /**
     * Downloads the full comment list for the current item and hands it to the subclass for
     * parsing and storage.
     */
    class GetAllCommentsTask extends AsyncTask<String, Void, String> {

        public GetAllCommentsTask() {
        }

        /**
         * This flag is never read.
         */
        boolean isFirstRequest = true;

        @Override
        protected void onPreExecute() {
            // The task itself is passed with the dialog, so that cancelling the dialog cancels
            // the task.
            mListener.showProgressDialog("Récupération des commentaire en cours", this);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null on any failed request, so onPostExecute skips parsing and the shown list
            // is unchanged.
            String result = null;
            String urltemp = getGetAllCommentsRequestString();
            User u = User.getUser(getActivity());
            MyLogs.d(urltemp);
            RequestManager.Request request = new RequestManager.Request(urltemp + "&user_id=" + u.mUserId + "&id_session=" + u.mSessId, "", false);
            try {
                result = request.launchHTTP(false);
            } catch (RequestManager.ServerErrorException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            // onPostExecute does not run after a cancel, so the dialog has to be hidden here,
            // unless the fragment was detached meanwhile.
            if (mListener != null)
                mListener.hideProgresDialog();
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is hidden before the result is checked, so it also closes when the
            // request failed.
            mListener.hideProgresDialog();
            if (result != null && !isCancelled()) {
                try {
                    MyLogs.d(result);
                    AbstractFragment_MoreComments.this.setCommentList(parseCommentList(result));
                    // The view is reloaded through the getter, so it shows exactly what the
                    // subclass stored.
                    mMyWebViewForComments.loadData(getCommentList(), true);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Posts one comment, passed as the first execute argument, and returns the comment list from
     * the server reply, or null on failure.
     */
    class SendCommentTask extends AsyncTask<String, Void, ArrayList<Comment>> {

        public SendCommentTask() {
        }

        @Override
        protected void onPreExecute() {
            mListener.showProgressDialog("Envoi en cours...", this);
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            if (mListener != null)
                mListener.hideProgresDialog();
            super.onCancelled();
        }

        @Override
        protected ArrayList<Comment> doInBackground(String... params) {
            // The URL comes from the subclass; the id is sent as news_id.
            String url = getSendCommentRequestString();
            RequestManager.Request request = new RequestManager.Request(url, "", false);
            // Form fields: the user's id, the item id as text, and the comment text.
            request.setPostContent("user_id", User.getUserId(getActivity()));
            request.setPostContent("news_id", getItemId() + "");
            request.setPostContent("commentaire", params[0]);
            try {
                String result = request.launchHTTP(false);
                MyLogs.d(result);
                // The reply is parsed by the shared Parsers class, not by the subclass's
                // parseCommentList.
                ArrayList<Comment> lc = Parsers.parseComment(result);
                // The list is stored before onPostExecute runs, so it is kept even if the task is
                // cancelled before showing it.
                AbstractFragment_MoreComments.this.setCommentList(lc);
                return lc;
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RequestManager.ServerErrorException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Any caught failure returns null, which onPostExecute reports as an error message.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Comment> result) {
            // A cancelled or detached task shows nothing here; onCancelled hides the dialog
            // instead.
            if (!isCancelled() && mListener != null) {
                mListener.hideProgresDialog();
                if (result == null) {
                    mListener.showStandardMessage("Une erreur s'est produite, votre commentaire n'a pas été ajouté");
                } else {
                    mListener.showStandardMessage("Votre commentaire a bien été ajouté");
                    // The returned list is shown directly; it is the same list stored in
                    // doInBackground.
                    mMyWebViewForComments.loadData(result, true);
                }
            }
            super.onPostExecute(result);
        }
    }
}
