/*
 * Launch screen that starts the Facebook SDK, records an app activation event and places the start
 * fragment.
 */
package com.torrovel.cc100;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The SDK is initialised with the application context before activateApp logs the
        // activation, and both run before the layout is set.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        setContentView(R.layout.activity_st);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment startFragment = getSupportFragmentManager().findFragmentByTag("startfragmentag");
        // A fragment already held under "startfragmentag" is reused instead of adding a second
        // one.
        StartFragment startFragmentTmp = (startFragment == null || !(startFragment instanceof StartFragment)) ? new StartFragment() : (StartFragment) startFragment;
        fragmentTransaction.replace(R.id.startfragment, startFragmentTmp, "startfragmentag");
        fragmentTransaction.commit();
    }
}
