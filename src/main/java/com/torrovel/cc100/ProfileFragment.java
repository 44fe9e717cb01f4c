/*
 * Shows a welcome for an existing user and asks only for acceptance of the terms before saving the
 * profile passed as JSON in the "profileupdate" argument. The profile, checkbox and error view are
 * set up in onActivityCreated and used by the click handlers. A save through saveProfile sets
 * updateRequested, and onReady then opens StartActivity and finishes the current activity.
 */
package com.torrovel.cc100;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torrovel.cc100.model.UserProfile;

public class ProfileFragment extends ClubFragment {

    private UserProfile userProfile;
    private CheckBox termsCheckBox;
    private TextView errorView;

    /**
     * It becomes true only when a save is issued, and onActivityCreated resets it, so onReady
     * moves on only after an update from this screen.
     */
    boolean updateRequested = false;

    @Override
    public void onReady() {
        if (updateRequested) {
            activity.startActivity( new Intent(activity, StartActivity.class));
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateRequested = false;

        String profileupdate = getArguments().getString("profileupdate");
        userProfile = UserProfile.fromJson(profileupdate);

        TextView banner = (TextView)getActivity().findViewById(R.id.profileheadermessage);
        TextView profileuseridhdr = (TextView)getActivity().findViewById(R.id.profileuseridheader);
        errorView = (TextView)getActivity().findViewById(R.id.profilerroreport);
        TextView tclink = (TextView)getActivity().findViewById(R.id.profiletermsandcondcheckboxlink);
        termsCheckBox = (CheckBox)getActivity().findViewById(R.id.profiletermsandcondcheckbox);

        termsCheckBox.setChecked(userProfile.isTc());
        if (!userProfile.isTc()) {
            errorView.setText(R.string.mustacceptc);
        }

        // set up
        banner.setText(getString(R.string.profilebannertexttconly));

        // The user id is appended after a space to the localized welcome text.
        profileuseridhdr.setText(getString(R.string.profilewellcomeuser) + " " + userProfile.getUserid());

        termsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb =(CheckBox)view;
                boolean checked = cb.isChecked();
                if (checked) {
                    errorView.setText("");
                } else {
                    errorView.setText(R.string.mustacceptc);
                }
            }
        });

        Button updatebutton = (Button)getActivity().findViewById(R.id.profileupdatebuton);
        updatebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // userProfile already contains things to update
                if (termsCheckBox.isChecked()) {
                    userProfile.setTc(termsCheckBox.isChecked());
                    updateRequested = true;
                    saveProfile(userProfile);
                } else {
                    // terms and condition is not accepted
                    errorView.setText(R.string.mustacceptc);
                }
            }
        });

        Button anotherLogin = (Button) getActivity().findViewById(R.id.profileanotherloginmethod);
        anotherLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the login screen so that the user can pick another login method
                // without saving.
                goBack(); // back to login
            }
        });

        tclink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tcintent = new Intent(activity, TermsActivity.class);
                activity.startActivity(tcintent);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_profile, container, false);
    }

}
