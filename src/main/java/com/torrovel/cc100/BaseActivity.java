/*
 * Hosts the sign-in flows every screen can use. An e-mail sign-in or sign-up, or a Google,
 * Facebook or Twitter token turned into a Firebase credential, all end in one completion listener.
 * That listener reports through a ResultHandler and, on success, calls onReady on every attached
 * ClubFragment. Provider results arrive through onActivityResult, which handles the Google request
 * code itself and hands every other code to the Facebook callback manager and the Twitter button,
 * so registerFacebookLogin and setTwitterLoginButton must run before those results come back. A
 * lazily created progress dialog is shown when a sign-in starts, and the provider path hides it on
 * every outcome.
 */
package com.torrovel.cc100;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;
import com.torrovel.cc100.handlers.ResultHandler;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

/**
 * The screens' activity: e-mail sign-in and sign-up, the Google, Facebook and Twitter buttons,
 * the progress indicator and the dialog the lobby shows.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Request code for the Google sign-in intent; onActivityResult treats only this code as a
     * Google result, so the intent must be started with this value.
     */
    static final int GOOGLE_SIGN_IN = 9001;

    /**
     * Null until initGoogleApi runs; getGoogleApiClient returns it as it stands.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Created by registerFacebookLogin; while it is null, onActivityResult forwards nothing to
     * Facebook.
     */
    private CallbackManager callbackManager;
    /**
     * Set by setTwitterLoginButton; while it is null, onActivityResult forwards nothing to
     * Twitter.
     */
    private TwitterLoginButton twitterLoginButton;
    /**
     * Created on the first showProgress call and reused by every later one.
     */
    private ProgressDialog progressDialog;
    /**
     * Held for the lobby through setDialog and getDialog; this class never shows or dismisses it.
     */
    private AlertDialog dialog;

    public void initGoogleApi() {
        // The ID token is requested for the project's web client id because onActivityResult
        // builds the Firebase Google credential from it; the e-mail address is requested as well.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .build();
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /** A provider's cancelled or failed answer: the login screen shows that it failed. */
    private void showProviderFailure() {
        hideProgress();
        // Screens without this view return null here, so only the progress is hidden there and no
        // message appears.
        TextView errorView = (TextView) findViewById(R.id.signinerroreport);
        if (errorView != null) {
            errorView.setText(R.string.providersigninfailed);
        }
    }

    /** A provider's credential signs the member in, and the start goes on as after the e-mail sign-in. */
    private void signInWithCredential(AuthCredential credential) {
        showProgress();
        // Reuses the e-mail completion listener with newAccount false, so a failure yields the
        // sign-in failure text and a success runs continueStart after this handler. The handler
        // treats the empty string as success and hides the progress; any other text becomes the
        // provider failure on the login screen.
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(signInResult(new ResultHandler() {
                    @Override
                    public void onResult(String result) {
                        if (result.isEmpty()) {
                            hideProgress();
                        } else {
                            showProviderFailure();
                        }
                    }
                }, false));
    }

    public void registerFacebookLogin(LoginButton loginButton) {
        // Must exist before the login result returns, since onActivityResult forwards to it.
        callbackManager = CallbackManager.Factory.create();
        // Only the e-mail read permission is asked for; the access token of a success becomes the
        // Firebase Facebook credential.
        loginButton.setReadPermissions("email");
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                signInWithCredential(FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken()));
            }

            @Override
            public void onCancel() {
                showProviderFailure();
            }

            @Override
            public void onError(FacebookException error) {
                showProviderFailure();
            }
        });
    }

    /** The button's result reaches it through onActivityResult. */
    public void setTwitterLoginButton(TwitterLoginButton loginButton) {
        twitterLoginButton = loginButton;
        loginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // The Twitter credential needs both the token and its secret.
                TwitterAuthToken token = result.data.getAuthToken();
                signInWithCredential(TwitterAuthProvider.getCredential(token.token, token.secret));
            }

            @Override
            public void failure(TwitterException exception) {
                showProviderFailure();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every code other than the Google one is offered to both the Facebook manager and the
        // Twitter button, each only when it has been set.
        if (requestCode == GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A null or unsuccessful result, such as a cancelled account picker, shows the
            // provider failure; a success carries the ID token that initGoogleApi asked for, and
            // no access token is passed.
            if (result != null && result.isSuccess()) {
                signInWithCredential(GoogleAuthProvider.getCredential(result.getSignInAccount().getIdToken(), null));
            } else {
                showProviderFailure();
            }
        } else {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
            if (twitterLoginButton != null) {
                twitterLoginButton.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The handler gets an empty string on success or the sign-in failure text; this path never
     * hides the progress itself.
     */
    public void signInWithEmail(String email, String password, ResultHandler handler) {
        showProgress();
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(signInResult(handler, false));
    }

    /** A new account is also sent the verification mail before the start goes on. */
    public void signUpWithEmail(String email, String password, ResultHandler handler) {
        showProgress();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(signInResult(handler, true));
    }

    /**
     * The shared completion listener: success sends an empty string to the handler and then
     * continues the start, while failure sends the sign-up or sign-in failure text. For a new
     * account the verification mail is requested first, without waiting for it to be sent.
     */
    private OnCompleteListener<AuthResult> signInResult(final ResultHandler handler, final boolean newAccount) {
        return new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    if (newAccount) {
                        task.getResult().getUser().sendEmailVerification();
                    }
                    handler.onResult("");
                    continueStart();
                } else {
                    handler.onResult(getString(newAccount ? R.string.signupfailed : R.string.signinfailed));
                }
            }
        };
    }

    /** The signed-in member goes on from the screen's own onReady. */
    private void continueStart() {
        // Only fragments that are currently added get onReady; with none attached, a successful
        // sign-in moves no screen on.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ClubFragment && fragment.isAdded()) {
                ((ClubFragment) fragment).onReady();
            }
        }
    }

    public void showProgress() {
        // Built once with the please-wait text.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.pleasewait));
        }
        // Nothing is shown while the activity is finishing, and an already visible dialog is not
        // shown again, so repeated calls leave a single dialog.
        if (!isFinishing() && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void hideProgress() {
        // Does nothing when the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public AlertDialog getDialog() {
        return dialog;
    }
}
