/*
 * Places the email verification fragment in its container, reusing one already registered under
 * tag "vt" so a recreated activity does not add a second.
 */
package com.torrovel.cc100;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.torrovel.cc100.model.UserProfile;

public class VerifyeMailActivity extends BaseActivity {

    private UserProfile userProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras holding a "profileupdate" JSON string, since getString is
        // called on the extras directly.
        userProfile = UserProfile.fromJson(extras.getString("profileupdate"));
        setContentView(R.layout.verifyem);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment verifyEmail = getSupportFragmentManager().findFragmentByTag("vt");
        VerifyEmailFragment verifyEmailFragment = (verifyEmail == null || !(verifyEmail instanceof VerifyEmailFragment)) ? new VerifyEmailFragment() : (VerifyEmailFragment) verifyEmail;
        fragmentTransaction.replace(R.id.verifyemailfragment, verifyEmailFragment, "vt");
        fragmentTransaction.commit();
    }
}
