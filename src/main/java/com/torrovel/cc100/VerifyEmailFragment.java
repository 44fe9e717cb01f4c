/*
 * Screen shown while a user's email address awaits verification. One button resends the
 * verification email and reports the outcome in a text view. A second sets loginParams with a
 * relogin message and the user's email as login name, then goes back, and a third goes back
 * without that. onReady leaves for StartActivity only when canExit is true, and onActivityCreated
 * resets canExit to false.
 */
package com.torrovel.cc100;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.torrovel.cc100.model.LoginResponse;

public class VerifyEmailFragment extends ClubFragment {

    boolean canExit = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        canExit = false;

        Button resendVerificationEmailButton = (Button) getActivity().findViewById(R.id.resendverificationemailbutton);
        final TextView resendResult = (TextView) getActivity().findViewById(R.id.resendresult);
        resendVerificationEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // auth.getCurrentUser() is used directly, so a user must be signed in when the
                // button is tapped. Success or failure only changes the result text, and each tap
                // sends again.
                auth.getCurrentUser().sendEmailVerification()
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    resendResult.setText(R.string.emailsentsuccess);
                                }
                                else {
                                    resendResult.setText(R.string.emailsentfailure);
                                }
                            }
                        });
            }
        });

        Button doneVerifyEmailButton = (Button) getActivity().findViewById(R.id.doneverifyemail);
        doneVerifyEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads FirebaseAuth's current user rather than the auth field. With nobody signed
                // in the tap does nothing and the screen stays.
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                if (firebaseUser!=null) {
                    // A new LoginResponse replaces any earlier loginParams before goBack leaves
                    // the screen.
                    loginParams = new LoginResponse();
                    loginParams.setErrormessage( getResString(R.string.pleaserelogin) );
                    loginParams.setLoginame( firebaseUser.getEmail() );
                    goBack();
                }
            }
        });

        Button anotherLoginMethodButton = (Button) getActivity().findViewById(R.id.anotherloginmethod);
        anotherLoginMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without setting loginParams.
                goBack();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.verifyemail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onReady()
    {
        // Unlike goBack, this path starts StartActivity and then finishes the host activity.
        if (canExit) {
            startActivity(new Intent(activity, StartActivity.class));
            activity.finish();
        }
    }

}
