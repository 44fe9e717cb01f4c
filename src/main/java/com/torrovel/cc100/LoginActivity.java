/*
 * Sets up the login screen by placing one login fragment, optionally primed with login data passed
 * in by the caller.
 */
package com.torrovel.cc100;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.torrovel.cc100.model.LoginResponse;

public class LoginActivity extends BaseActivity {

    private static final String[] credentials = {"foo@example.com:hello", "bar@example.com:world"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Stays null when the intent has no extras or no "loginparameters" entry, and the fragment
        // then gets no parameters.
        String loginParameters = null;
        if (extras != null) {
            loginParameters = extras.getString("loginparameters");
        }

        setContentView(R.layout.activity_login);
        initGoogleApi();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment loginfragmentag = getSupportFragmentManager().findFragmentByTag("loginfragmentag");
        // A fragment left under the tag by an earlier instance is reused, so the parsed parameters
        // are set on it before the replace.
        LoginFragment loginFragment = (loginfragmentag == null || !(loginfragmentag instanceof LoginFragment)) ? new LoginFragment() : (LoginFragment) loginfragmentag;
        if(loginParameters != null) {
            loginFragment.setLoginParams(LoginResponse.fromJson(loginParameters));
        }
        fragmentTransaction.replace(R.id.loginoreport, loginFragment, "loginfragmentag");
        fragmentTransaction.commit();
    }
}
