/*
 * Login dialog. The user either types a pseudo and password, or a scanned member-card code is set
 * in mIsbn from outside before attemptLogin is called. attemptLogin posts those fields to the
 * login address and passes the request to UserTask. UserTask runs the request off the UI thread,
 * then either shows the site's error in the dialog or builds the user, closes the dialog and calls
 * onUser. The sign-up dialog reuses UserTask, and each subclass decides which host method receives
 * the user.
 */
package com.dortario.mangasanctuary;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dortario.mangasanctuary.data.User;
import com.dortario.mangasanctuary.interfaces.FragmentInteractionListener;
import com.dortario.utillib.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Boite de dialogue de connexion : pseudo et mot de passe, ou code de la carte de membre scanné.
 */
public class Fragment_Login extends DialogFragment {

	// Code de la carte de membre, envoyé à la place du mot de passe
	public String mIsbn = null;

	private FragmentInteractionListener mListener;
	private EditText mPseudo;
	private EditText mPassword;
	private TextView mError;

	public static Fragment_Login newInstance() {
		return new Fragment_Login();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (FragmentInteractionListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle("Connexion");
		View view = inflater.inflate(R.layout.layout_login, container, false);
		mPseudo = (EditText) view.findViewById(R.id.login_pseudo);
		mPassword = (EditText) view.findViewById(R.id.login_password);
		mError = (TextView) view.findViewById(R.id.login_error);
		view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the code makes a button press send the typed fields, even after an
				// earlier scan left a code in mIsbn.
				mIsbn = null;
				attemptLogin();
			}
		});
		view.findViewById(R.id.login_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scan is run by the host activity; this dialog only asks for it.
				mListener.launchScanForLogin();
			}
		});
		view.findViewById(R.id.login_signin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login dialog is closed before the host shows sign-up, so the two dialogs are
				// not stacked.
				dismiss();
				mListener.showSigningFragment();
			}
		});
		return view;
	}

	/**
	 * Envoie le pseudo et le mot de passe, ou le code scanné (mIsbn)
	 */
	public void attemptLogin() {
		RequestManager.Request request = new RequestManager.Request(getString(R.string.login_request), "", false);
		// When a code is present it is sent alone, in place of both the pseudo and the password.
		if (mIsbn != null) {
			request.setPostContent("code", mIsbn);
		} else {
			request.setPostContent("pseudo", mPseudo.getText().toString());
			request.setPostContent("password", mPassword.getText().toString());
		}
		// The task keeps this dialog and its error view, so it can report failures here or close
		// the dialog once a user is built.
		new UserTask(this, mError) {
			@Override
			protected void onUser(User user) {
				mListener.setConnectedUser(user);
			}
		}.execute(request);
	}

	/**
	 * Envoie une requête de connexion ou d'inscription ; la réponse du site est
	 * {"id_user", "pseudo", "id_session"} ou {"erreur"}.
	 */
	static abstract class UserTask extends AsyncTask<RequestManager.Request, Void, JSONObject> {
		private final DialogFragment mDialog;
		private final TextView mError;

		UserTask(DialogFragment dialog, TextView error) {
			mDialog = dialog;
			mError = error;
		}

		@Override
		protected JSONObject doInBackground(RequestManager.Request... requests) {
			try {
				// Only the first request is run. Any failure, whether network or a body that is
				// not JSON, gives null, which onPostExecute shows as the generic message.
				return new JSONObject(requests[0].launchHTTP(false));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null result or an "erreur" key leaves the dialog open with the message visible, so
			// the user can correct the fields and try again.
			if (result == null || result.has("erreur")) {
				mError.setText(result == null ? "Une erreur s'est produite, réessayez plus tard" : result.optString("erreur"));
				mError.setVisibility(View.VISIBLE);
				return;
			}
			try {
				// A missing key ends in the catch below. In that case the dialog stays open and no
				// error text is shown.
				User user = User.setUser(mDialog.getActivity(), result.getString("id_user"), result.getString("pseudo"),
						result.getString("id_session"));
				// The dialog is dismissed before onUser runs, so the host handles the new user
				// with the dialog already closed.
				mDialog.dismiss();
				onUser(user);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Called from onPostExecute, so it runs on the UI thread.
		 */
		protected abstract void onUser(User user);
	}
}
