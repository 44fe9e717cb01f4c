/*
 * Hosts the counterparty selection fragment and its options menu. Menu items either launch the
 * help or settings screens or call into the fragment held in counterPartyFragment, which onCreate
 * sets. A result for request code 10004 refreshes the fragment's adapter.
 */
package com.torrovel.cc100;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public class SelectCounterParty extends BaseActivity {

    private SelectCounterPartyFragment counterPartyFragment;

    private void openHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code refreshes the list; the fragment is looked up by tag at that
        // moment, so nothing happens when it is missing.
        if (requestCode == 10004) {
            Fragment selectfragmentag = getSupportFragmentManager().findFragmentByTag("selectfragmentag");
            if(selectfragmentag instanceof SelectCounterPartyFragment) {
                ((SelectCounterPartyFragment) selectfragmentag).getCounterPartyAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectcp);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment selectfragmentag = getSupportFragmentManager().findFragmentByTag("selectfragmentag");
        // An earlier fragment under "selectfragmentag" is reused, and the field points at
        // whichever instance ends up in the container; the menu handlers below call that field.
        counterPartyFragment = (selectfragmentag == null || !(selectfragmentag instanceof SelectCounterPartyFragment)) ? new SelectCounterPartyFragment() : (SelectCounterPartyFragment) selectfragmentag;
        fragmentTransaction.replace(R.id.selectcounterpartyfragment, counterPartyFragment, "selectfragmentag");
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            super.onCreateOptionsMenu(menu);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.svmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The about item opens SettingsActivity.
            case R.id.about:
                openSettings();
                break;
            case R.id.chclubhelp:
                openHelp();
                break;
            case R.id.logout:
                counterPartyFragment.clearDuRecord();
                break;
            case R.id.playwithandroid:
                counterPartyFragment.playWithAndroid();
                break;
            case R.id.restoreboard:
                counterPartyFragment.restoreSavedSessions();
                break;
        }
        // Every selection, handled here or not, is still passed to the superclass, and its result
        // is returned.
        return super.onOptionsItemSelected(item);
    }
}
