/*
 * Edits a user profile passed in as a JSON string in the "profileupdate" argument, requiring both
 * acceptance of the terms and a non-empty user id before saving. The update button validates both
 * fields, writes them into the shared userProfile, and only when there are no errors sets
 * updateRequested and calls saveProfile. When onReady is later called with updateRequested set, it
 * restarts at StartActivity and finishes the current activity.
 */
package com.torrovel.cc100;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torrovel.cc100.model.UserProfile;

public class ProfileEditFragment extends ClubFragment {

    private UserProfile userProfile;
    private CheckBox termsCheckBox;

    private TextView errorView;
    private EditText userIdField;

    /**
     * Links a successful save to onReady: it is true only after saveProfile was called, and
     * onActivityCreated resets it so that a recreated view does not navigate on its own.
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
        // The profile is built from the JSON in the "profileupdate" argument, so the fragment
        // needs arguments that contain this key.
        userProfile = UserProfile.fromJson(profileupdate);

        TextView banner = (TextView)getActivity().findViewById(R.id.profileheadermessage);
        errorView = (TextView)getActivity().findViewById(R.id.profilerroreport);
        TextView tclink = (TextView)getActivity().findViewById(R.id.profiletermsandcondcheckboxlink);
        userIdField = (EditText)getActivity().findViewById(R.id.profileuseridedittext);
        termsCheckBox = (CheckBox)getActivity().findViewById(R.id.profiletermsandcondcheckbox);

        // Starts with the box matching the stored terms flag, and an unaccepted profile shows the
        // must-accept message at once.
        termsCheckBox.setChecked(userProfile.isTc());
        if (!userProfile.isTc()) {
            errorView.setText(R.string.mustacceptc);
        }

        // The hint is shown only while the stored user id is null or empty. It is not used for a
        // prefilled value.
        if (userProfile.getUserid() == null || userProfile.getUserid().isEmpty()) {
            userIdField.setHint(R.string.profileuserid);
        } else {
            userIdField.setHint("");
        }

        termsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb =(CheckBox)view;
                boolean checked = cb.isChecked();
                // Ticking the box clears the error view and unticking it shows the terms message
                // again, with no change to userProfile until update is pressed.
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
                int errcount = 0;

                // Both values are written into userProfile before validation, so it holds the
                // current terms flag and user id even when the save is refused.
                userProfile.setTc(termsCheckBox.isChecked());
                if (termsCheckBox.isChecked()) {
                    errorView.setText("");
                } else {
                    // terms and condition is not accepted
                    errorView.setText(R.string.mustacceptc);
                    errcount += 1;
                }

                userProfile.setUserid(userIdField.getText().toString());
                // errcount counts failed checks. For example, terms ticked but an empty user id
                // gives errcount 1, so nothing is saved and only the hint marks the empty field.
                if (userProfile.getUserid() == null || userProfile.getUserid().isEmpty()) {
                    userIdField.setHint(R.string.profileuserid);
                    errcount += 1;
                } else {
                    userIdField.setHint("");
                }

                if (errcount <= 0) {
                    // The flag is set before saveProfile, so that onReady sees it and moves on to
                    // StartActivity.
                    updateRequested = true;
                    saveProfile(userProfile);
                }
            }
        });

        Button anotherLogin = (Button) getActivity().findViewById(R.id.profileanotherloginmethod);
        anotherLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack(); // back to login
            }
        });

        tclink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // navigate to terms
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
        return inflater.inflate(R.layout.activity_profile_edit, container, false);
    }

}
