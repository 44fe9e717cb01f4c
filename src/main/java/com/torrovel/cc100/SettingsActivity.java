/*
 * Shows the app's preference screen and keeps each preference's summary showing its current value.
 * onResume fills every summary, and the listener registered in onCreate refreshes single ones as
 * values change until onDestroy removes it. The username preference starts from the held profile's
 * user id and, when accepted, is also written to a remote database record; the in-memory profile
 * is updated only after that write succeeds.
 */
package com.torrovel.cc100;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.torrovel.cc100.state.AppState;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * List preferences show the label of the chosen entry, text preferences their text, and
         * check boxes "Y" or "N"; any other type, groups included, keeps its summary. A null
         * preference, as from a lookup by an unknown key, is ignored.
         */
        private void updateSummary(Preference preference, String key) {
            if(preference == null) {
                return;
            }
            if (preference instanceof ListPreference) {
                ListPreference listPref = (ListPreference) preference;
                preference.setSummary(listPref.getEntry());
            } else {
                if (preference instanceof EditTextPreference) {
                    EditTextPreference editTextPref = ((EditTextPreference) preference);
                    preference.setSummary(editTextPref.getText());
                }
                if (preference instanceof CheckBoxPreference) {
                    CheckBoxPreference checkBoxPref = ((CheckBoxPreference) preference);
                    preference.setSummary(checkBoxPref.isChecked() ? "Y" : "N");
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // Registered here so summaries refresh on every preference change while the fragment
            // exists; onDestroy unregisters it.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            EditTextPreference userNamePreference = (EditTextPreference) findPreference("username");
            // The field is pre-filled only when a profile with a non-null user id is held;
            // otherwise the stored preference text stays.
            if (AppState.getInstance().getUserProfile() != null && AppState.getInstance().getUserProfile().getUserid() != null) {
                userNamePreference.setText(AppState.getInstance().getUserProfile().getUserid());
            }
            userNamePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The change is accepted only when a profile exists, its getRm value is 1 and
                    // a database reference is available; in every other case false is returned and
                    // the preference keeps its old value.
                    if (AppState.getInstance().getUserProfile() != null && AppState.getInstance().getUserProfile().getRm() == 1) {
                        final String newUserid = (String) newValue;
                        if (AppState.getInstance().getUserProfile() != null && AppState.getInstance().getUserProfile().getRm() == 1) {
                            if (AppState.getInstance().getDatabaseReference() != null) {
                                // The new id is written to accounts/<getFbid()>/userid, and
                                // returning true right after starting the write lets the
                                // preference store the value before the write has finished.
                                AppState.getInstance().getDatabaseReference().child("accounts").child(AppState.getInstance().getUserProfile().getFbid()).child("userid").setValue(newUserid).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            // The local profile takes the new id only on success,
                                            // so a failed write leaves the preference and the
                                            // profile holding different ids.
                                            AppState.getInstance().getUserProfile().setUserid(newUserid);
                                        }
                                    }
                                });
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Walks the top-level preferences and one level of groups inside them; a group nested
            // deeper goes to updateSummary as a whole, and its children are not visited.
            for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
                Preference preference = getPreferenceScreen().getPreference(i);
                if (preference instanceof PreferenceGroup) {
                    PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
                    for (int j = 0; j < preferenceGroup.getPreferenceCount(); j++) {
                        Preference singlePref = preferenceGroup.getPreference(j);
                        updateSummary(singlePref, singlePref.getKey());
                    }
                } else {
                    updateSummary(preference, preference.getKey());
                }
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A key with no preference on this screen gives null from findPreference, which
            // updateSummary ignores.
            updateSummary(findPreference(key), key);
        }
    }
}
