/*
 * Shows either a profile editor or a profile view, chosen by whether the profile passed in the
 * intent has a user id. Whichever fragment is used receives all intent extras as its arguments.
 */
package com.torrovel.cc100;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.torrovel.cc100.model.UserProfile;

public class ProfileActivity extends BaseActivity {

    private UserProfile userProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras with a "profileupdate" JSON string, since getString is
        // called on the extras directly.
        userProfile = UserProfile.fromJson(extras.getString("profileupdate"));
        setContentView(R.layout.activity_pr);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragmentProfile;
        String tag;
        // A null or empty user id selects the edit fragment under tag "pfe"; any other id selects
        // the view fragment under "pf", each reusing an instance already registered under its tag.
        if(userProfile.getUserid() == null || userProfile.getUserid().isEmpty()) {
            Fragment existingEditFragment = getSupportFragmentManager().findFragmentByTag("pfe");
            fragmentProfile = (existingEditFragment == null || !(existingEditFragment instanceof ProfileEditFragment)) ? new ProfileEditFragment() : existingEditFragment;
            fragmentProfile.setArguments(extras);
            tag = "pfe";
        } else {
            Fragment existingProfileFragment = getSupportFragmentManager().findFragmentByTag("pf");
            fragmentProfile = (existingProfileFragment == null || !(existingProfileFragment instanceof ProfileFragment)) ? new ProfileFragment() : existingProfileFragment;
            fragmentProfile.setArguments(extras);
            tag = "pf";
        }
        fragmentTransaction.replace(R.id.activityprofilefragment, fragmentProfile, tag);
        fragmentTransaction.commit();
    }
}
