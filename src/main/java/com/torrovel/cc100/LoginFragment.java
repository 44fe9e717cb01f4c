/*
 * Runs the sign-in screen: it checks for an existing device session when ready, and otherwise lets
 * the user sign in or sign up by email, reset a password, or choose a Google, Facebook or Twitter
 * login. Email, password and the error view are fields looked up once in onActivityCreated and
 * shared by the validators and click handlers. The authentication work itself goes to BaseActivity
 * through signInWithEmail, signUpWithEmail, the Google API client and the social login buttons.
 * Every outcome or validation problem is shown as text in the single error view.
 */
package com.torrovel.cc100;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.torrovel.cc100.handlers.ResultHandler;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class LoginFragment extends ClubFragment {

    private static final String[] credentials = {
            "foo@example.com:hello", "bar@example.com:world"
    };

    private EditText emailField;
    private EditText passwordField;
    private TextView errorView;

    /**
     * Fails on null, empty or any text without an '@', and then puts the email hint in the error
     * view. On success it clears the error view, which also wipes an older message before the
     * password check or the reset email.
     */
    private boolean validateEmail(String email) {
        if (email == null || email.isEmpty() || !email.contains("@")) {
            errorView.setText(R.string.emailhint);
            return false;
        }
        errorView.setText("");
        return true;
    }

    /**
     * A password must have at least six characters, since a length of 5 or less fails: "abcde" is
     * rejected and "abcdef" passes. The hint goes into the error view only when it is empty, so
     * any message already there is kept. The password field's own hint is set on failure and
     * cleared on success.
     */
    private boolean validatePassword(String password) {
        boolean result = true;

        if (password == null || password.length() <= 5) {
            if(errorView.getText() == null || errorView.getText().length() <= 0) {
                errorView.setText(R.string.passwordhint);
            }
            passwordField.setHint(R.string.passwordhint);
            result = false;
        } else {
            passwordField.setHint("");
        }

        return result;
    }

    private void setupGoogleSignIn() {
        // ** we delegate service of google authentication to base **
        View googleSignInButton = getActivity().findViewById(R.id.buttonchoice2);
        // The sign-in intent is started on the activity rather than the fragment, so its result
        // with the GOOGLE_SIGN_IN request code is delivered to the activity's onActivityResult and
        // not to this fragment's.
        googleSignInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view){
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(
                        ((BaseActivity)getActivity()).getGoogleApiClient());
                getActivity().startActivityForResult(signInIntent, BaseActivity.GOOGLE_SIGN_IN);
            }
        });
    }

    private void setupFacebookLogin() {
        LoginButton facebookLoginButton = (LoginButton) getActivity().findViewById(R.id.buttonchoice1);
        ((BaseActivity)getActivity()).registerFacebookLogin(facebookLoginButton);
    }

    private void setupTwitterLogin() {
        TwitterLoginButton twitterLoginButton = (TwitterLoginButton) getActivity().findViewById(R.id.buttonchoice3);
        ((BaseActivity)getActivity()).setTwitterLoginButton(twitterLoginButton);
    }

    private void attemptSignIn() {
        // The old message is cleared first so that a stale error does not remain when validation
        // passes and the request is sent.
        errorView.setText("");

        // validate input
        if (!validateInputs()) {
            return;
        }

        // we delegate service of email authentication to base
        ((BaseActivity) getActivity()).signInWithEmail(emailField.getText().toString(),
                        passwordField.getText().toString(),
                        new ResultHandler() {
                            @Override
                            public void onResult(String result) {
                                ((BaseActivity)getActivity()).hideProgress();
                                // The result string from BaseActivity goes straight into the error
                                // view, so success and failure messages both appear there.
                                errorView.setText(result);
                            }
                        });
    }

    private void attemptSignUp() {
        // Same flow as attemptSignIn, except that the credentials go to signUpWithEmail.
        errorView.setText("");

        // validate input
        if (!validateInputs()) {
            return;
        }

        // we delegate service of email signup to base
        ((BaseActivity)getActivity()).signUpWithEmail(
                        emailField.getText().toString(),
                        passwordField.getText().toString(),
                        new ResultHandler(){
                            @Override
                            public void onResult(String result) {
                                ((BaseActivity)getActivity()).hideProgress();
                                errorView.setText(result);
                            }
                        });
    }

    private boolean validateInputs() {
        boolean result = true;

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // The password is checked only after the email passes, so the user sees one problem at a
        // time and the email message takes priority.
        result = validateEmail(email);
        if (result) {
            result = validatePassword(password);
        }

        return result;
    }

    private void setupHeader() {
        TextView tv = (TextView)getActivity().findViewById(R.id.signinmethodheader);
        tv.setText(R.string.signheader);
    }

    @Override
    public void onReady() {
        // get session and check current state
		checkDeviceSession(new SessionCallback() {
            @Override
            public void onNoSession() {
                checkDeviceRegistration();
            }

            @Override
            public void onSessionFound(String session) {
				proceedWithCounterparty(session);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are found through the activity, so this only works once the layout from
        // onCreateView is attached, which is why the lookup happens here and not in onCreate.
        super.onActivityCreated(savedInstanceState);

        setupHeader();

        emailField = (EditText) getActivity().findViewById(R.id.email);
        passwordField = (EditText) getActivity().findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // An action id equal to R.id.login, or IME_NULL from a plain Enter key, submits
                // the form. Returning true consumes the event, and any other action is left to the
                // default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptSignIn();
                    return true;
                }
                return false;
            }
        });

        Button emailSignInButton = (Button)getActivity().findViewById(R.id.button);
        emailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignIn();
            }
        });

        Button signupbutton = (Button) getActivity().findViewById(R.id.signupbutton);
        signupbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignUp();
            }
        });

        // errorView must be set before the loginParams block below and before any handler can run,
        // because every validator and callback writes to it.
        errorView = (TextView)getActivity().findViewById(R.id.signinerroreport);

        // ** if we have previous login error, set error msg and email  **
        if (loginParams != null) {
            errorView.setText(loginParams.getErrormessage());
            emailField.setText(loginParams.getLoginame());
        }

        TextView helponlogin = (TextView) getActivity().findViewById(R.id.helponlogin);
        helponlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ** Go to Help Screen **
                startActivity(new Intent(getActivity(), HelpActivity.class));
            }
        });

        TextView forgotlink = (TextView) getActivity().findViewById(R.id.forgotpassword);
        forgotlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ** allow user to reset password **
                String loginame = emailField.getText().toString();

                // A reset email is sent only for an address that passes validateEmail. An empty or
                // malformed address gets a prompt in the error view, and the completion listener
                // reports success or failure there too.
                if (validateEmail(loginame)) {
                    auth.sendPasswordResetEmail(loginame).addOnCompleteListener(
                            new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        errorView.setText(R.string.emailsentsuccess);
                                    } else {
                                        errorView.setText(R.string.emailsentfailure);
                                    }
                                }
                            });
                } else {
                    // ** prompt to enter email **
                    errorView.setText(R.string.enteremailtosentresetinstr);
                }

            }
        });

        // we do prior setting up of google, facebook and twitter login buttons
		setupGoogleSignIn();
        // Each button is handed to BaseActivity, which then owns the login flow for that provider.
        setupFacebookLogin();
        setupTwitterLogin();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only logs the request code, since the Google sign-in result is sent to the activity and
        // not handled here.
        Log.d("LoginFragment", "onActivityResult requestCode = " + requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
