/*
 * Sign-up dialog: a button press posts the pseudo, e-mail and password fields to the sign-up
 * address. The request runs through Fragment_Login's UserTask, which either shows the site's error
 * in this dialog's error text, or closes the dialog and passes the new user to the host's
 * setRegisteredUser.
 */
package com.dortario.mangasanctuary;

import android.app.Activity;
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

/**
 * Boite de dialogue d'inscription : pseudo, e-mail et mot de passe.
 */
public class Fragment_Signin extends DialogFragment {

	private FragmentInteractionListener mListener;

	public static Fragment_Signin newInstance() {
		return new Fragment_Signin();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mListener = (FragmentInteractionListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle("Inscription");
		View view = inflater.inflate(R.layout.layout_signin, container, false);
		final EditText pseudo = (EditText) view.findViewById(R.id.signin_pseudo);
		final EditText email = (EditText) view.findViewById(R.id.signin_email);
		final EditText password = (EditText) view.findViewById(R.id.signin_password);
		final TextView error = (TextView) view.findViewById(R.id.signin_error);
		view.findViewById(R.id.signin_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are read at click time, so each press sends whatever the boxes hold
				// at that moment.
				RequestManager.Request request = new RequestManager.Request(getString(R.string.signin_request), "", false);
				request.setPostContent("pseudo", pseudo.getText().toString());
				request.setPostContent("email", email.getText().toString());
				request.setPostContent("password", password.getText().toString());
				// Each press starts a new task. This dialog is passed so the task can dismiss it
				// and use its activity to store the user.
				new Fragment_Login.UserTask(Fragment_Signin.this, error) {
					@Override
					protected void onUser(User user) {
						mListener.setRegisteredUser(user);
					}
				}.execute(request);
			}
		});
		return view;
	}
}
