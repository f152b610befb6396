/*
 * Sign-in screen that hides the host's action bar and passes taps on its Google sign-in button to
 * the host activity through LoginListener. Attaching fails with ClassCastException unless the host
 * implements LoginListener.
 */
package com.dorlevia.viralmyvideo.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlevia.viralmyvideo.R;
import com.google.android.gms.common.SignInButton;

public final class LoginFragment extends Fragment {
    public interface LoginListener {
        void onSignInClicked();
    }

    /**
     * Set in onAttach, which runs before the view exists, so the click handler can use it without
     * a check.
     */
    private LoginListener listener;

    public LoginFragment() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (LoginListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LoginListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fails with ClassCastException unless the host activity is an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The action bar is hidden each time the view is created; nothing in this fragment shows
        // it again.
        activity.getSupportActionBar().hide();

        final SignInButton loginButton = (SignInButton) view.findViewById(R.id.login_btn);

        loginButton.setOnClickListener(new View.OnClickListener() {
            // The click is only forwarded; the host carries out the sign-in.
            @Override public void onClick(View v) { listener.onSignInClicked(); }
        });
    }

}
