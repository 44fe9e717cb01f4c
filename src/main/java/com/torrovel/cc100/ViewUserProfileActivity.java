/*
 * Fills a read-only profile page from a profile passed as JSON in the "useridbundle" extra: name,
 * registration date, colour preference, counts, rate and photo. When parsing yields null, the
 * layout shows its default contents.
 */
package com.torrovel.cc100;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torrovel.cc100.matching.PhotoLoader;
import com.torrovel.cc100.model.UserProfile;
import com.torrovel.cc100.utilities.DeviceUtils;

public class ViewUserProfileActivity extends BaseActivity {

    UserProfile userProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userProfile = UserProfile.fromJson(getIntent().getStringExtra("useridbundle"));
        setContentView(R.layout.userprofile);
            if(userProfile != null) {
            TextView tv1 = (TextView) findViewById(R.id.profileusername);
            // A null user id leaves the name view's layout text in place, and a null registration
            // date below does the same for its view.
            if(userProfile.getUserid() != null) {
                tv1.setText(userProfile.getUserid());
            }
            tv1 = (TextView) findViewById(R.id.profilemembersince);
            if (userProfile.getRegistrationDate() != null) {
                tv1.setText(this.getString(R.string.membersince)+" " +
                        DeviceUtils.formatDate(this, userProfile.getRegistrationDate().longValue()));
            }
            tv1 = (TextView) findViewById(R.id.profilepreference);
                // isW chooses which of the two preference strings is shown.
                tv1.setText(getString(userProfile.isW() ?
                        R.string.prefertoplaywhite : R.string.prefertoplayblack));
            tv1 = (TextView) findViewById(R.id.profilewinscount);
            // Each of these lines is a resource label, a space and the value, so a getTw value of
            // 12 shows as the label followed by " 12".
            tv1.setText(getString(R.string.totalnumberofwins)+" " + userProfile.getTw());
            tv1 = (TextView) findViewById(R.id.profileloosecount);
            tv1.setText(getString(R.string.totalnumberofloose)+" " + userProfile.getTl());
            tv1 = (TextView) findViewById(R.id.profilerate);
            tv1.setText(getString(R.string.memberate)+" " + userProfile.getR());
            ImageButton ib = (ImageButton) findViewById(R.id.profileuserphoto);
            // A null or empty photo URL shows the blank portrait drawable as the button
            // background; otherwise a PhotoLoader task is started with the button and the URL.
            if(userProfile.getPhotourl() == null || userProfile.getPhotourl().isEmpty()) {
                ib.setBackgroundResource(R.drawable.com_facebook_profile_picture_blank_portrait);
            } else {
                new PhotoLoader(ib).execute(userProfile.getPhotourl());
            }
        }
    }
}
