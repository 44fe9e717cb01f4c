/*
 * Startup screen that first prepares the device id and then, when onReady is called, routes by
 * server state: version, then device session, then registration.
 */
package com.torrovel.cc100;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrovel.cc100.state.AppState;

public class StartFragment extends ClubFragment
{

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The stored id is loaded first; a new one is created only when AppState has no session
        // key or an empty one.
        loadDeviceId();
        if ( AppState.getInstance().getSessionKey()==null || AppState.getInstance().getSessionKey().isEmpty() )
            createDeviceId();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_start, container, false);
    }

    @Override
    public void onReady() {
        // Only onVersionOk continues. A found device session goes to proceedWithCounterparty with
        // its id, and no session leads to checkDeviceRegistration.
        checkVersion(new VersionCallback() {
            @Override
            public void onVersionOk() {
                checkDeviceSession(new SessionCallback() {
                    @Override
                    public void onNoSession() {
                        checkDeviceRegistration();
                    }

                    @Override
                    public void onSessionFound(String sessionId) {
                        proceedWithCounterparty(sessionId);
                    }
                });
            }
        });
    }
}
