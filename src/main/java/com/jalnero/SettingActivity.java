/*
 * Keeps the static lottery settings in LotteryConfig in step with the app's stored preferences and
 * shows the screen for editing them. At activity creation loadSettings copies the stored strings
 * into LotteryConfig. The fragment then reads LotteryConfig to select list entries, fill summaries
 * and enable the custom fields. While the fragment is started, each saved change is copied
 * straight back into LotteryConfig, so the rest of the app reads current values without reloading.
 * Leaving by back or up starts MainActivity again and finishes this screen.
 */
package com.jalnero;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import config.LotteryConfig;

public class SettingActivity extends AppCompatActivity {
    /**
     * Only wipes the stored preferences and leaves LotteryConfig untouched; the caller recreates
     * the activity so that onCreate runs loadSettings against empty storage, which yields the
     * defaults: background 0 and type "539", that is 5 balls from 1 to 39.
     */
    static void resetSettings(Context context) {
        clearPreferences(context);
    }

    /**
     * Turns the stored string values into LotteryConfig fields: the three preset codes fix count
     * and range, and any other code reads the three custom keys. Every value is stored as a
     * string, so a non-numeric one makes parseInt throw NumberFormatException, which is not caught
     * here.
     */
    public static void loadSettings(Context context) {
        if (context == null)
            return;

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        if (p == null)
            return;

        LotteryConfig.bgType = Integer.parseInt(p.getString("key_bg_type", "0"));

        String typeValue = p.getString("key_number_type", "539");

        if (typeValue.equals("386")) {
            LotteryConfig.numberType = 386;
            LotteryConfig.ballCount = 6;
            LotteryConfig.minNumber = 1;
            LotteryConfig.maxNumber = 38;

        } else if (typeValue.equals("496")) {
            LotteryConfig.numberType = 496;
            LotteryConfig.ballCount = 6;
            LotteryConfig.minNumber = 1;
            LotteryConfig.maxNumber = 49;

        } else if (typeValue.equals("539")) {
            LotteryConfig.numberType = 539;
            LotteryConfig.ballCount = 5;
            LotteryConfig.minNumber = 1;
            LotteryConfig.maxNumber = 39;
        } else {
            LotteryConfig.numberType = 0;

            LotteryConfig.ballCount = Integer.parseInt(p.getString("key_ball_number", "10"));
            LotteryConfig.minNumber = Integer.parseInt(p.getString("key_number_min", "1"));
            LotteryConfig.maxNumber = Integer.parseInt(p.getString("key_number_max",
                    "999"));

            if (LotteryConfig.ballCount > 10)
                LotteryConfig.ballCount = 10;
            if (LotteryConfig.minNumber < 0)
                LotteryConfig.minNumber = 1;
            if (LotteryConfig.maxNumber >= 1000)
                LotteryConfig.maxNumber = 999;
        }
    }

    /**
     * Back and up both come here, so leaving always goes through a fresh MainActivity start, and
     * finish() removes this screen from the back stack.
     */
    private void returnToMain() {
        Intent i = new Intent(this, MainActivity.class);
        this.startActivity(i);
        finish();
    }

    /**
     * Synchronized on the class so two resets cannot interleave. commit() writes synchronously, so
     * the recreate that follows a reset already sees empty storage.
     */
    private static synchronized void clearPreferences(Context context) {
        if (context == null)
            return;

        SharedPreferences sh = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (sh == null)
            return;

        SharedPreferences.Editor editor = sh.edit();
        if (editor == null)
            return;

        editor.clear();
        editor.commit();
    }

    @Override
    public void onBackPressed() {
        returnToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain settings_container, which the fragment transaction below
        // replaces.
        setContentView(R.layout.settinglayout);

        // rysowanie fragmentu:
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new SettingsFragment())
                .commit();

        // The action bar can be null, depending on the theme, hence the guard before enabling the
        // up arrow.
        if (getSupportActionBar() != null) {
            // odblokowanie przycisku HOME
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // wlaczenie nawigacji zgodnej z hierarchia programu
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The fragment's onStart, where initPreferences reads LotteryConfig, comes after this
        // onCreate, so LotteryConfig already holds the stored values when the list selections and
        // summaries are set.
        loadSettings(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The up arrow returns to MainActivity with no result; the call still falls through to
        // super below.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED); // nie przekaz wyniku
            returnToMain();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies each saved change into LotteryConfig while it is visible. The listener is registered
     * in onStart through initPreferences and unregistered in onStop, so changes made while stopped
     * are only picked up by loadSettings.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        // wlacza i wylacza mozliwosci edycji
        // przy ukladach liczb defiujacych wybor uzytkownika
        private void updateNumberPrefs(int typeIndex) {
            // typeIndex is a position in arr_number_type. Position 3 is the custom entry and the
            // only one where count and range are editable.
            Preference pe_number = findPreference("key_ball_number");
            Preference pe_min = findPreference("key_number_min");
            Preference pe_max = findPreference("key_number_max");

            // Validators are attached only for the custom entry. Returning false rejects the new
            // value, so it is never saved and no change callback follows. Text that is not a
            // number throws inside the try and is rejected the same way.
            if (typeIndex == 3) {
                pe_number.setEnabled(true);
                pe_min.setEnabled(true);
                pe_max.setEnabled(true);

                pe_number
                        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference,
                                                              Object newValue) {

                                try {
                                    int i_val = Integer.parseInt((String) newValue);
                                    // Accepts 1 to 10, for example "0" or "11" are refused.
                                    // MyCustomView picks colours by ball position from ten-entry
                                    // arrays, so a count above 10 would index past them.
                                    return (i_val > 0) && (i_val <= 10);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return false;
                                }
                            }
                        });

                pe_min
                        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference,
                                                              Object newValue) {
                                try {
                                    // Checked against the current LotteryConfig.maxNumber, not the
                                    // stored text: with a maximum of 999, "50" is accepted while
                                    // "999" is refused.
                                    int i_val = Integer.parseInt((String) newValue);
                                    // nie za mala, nie za duza
                                    return (i_val >= 0) && (i_val < 999) && (i_val < LotteryConfig.maxNumber);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return false;
                                }
                            }
                        });

                pe_max
                        .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference preference,
                                                              Object newValue) {

                                try {
                                    // Must exceed the current minimum: with a minimum of 10, "10"
                                    // is refused and "11" accepted. Anything from 1000 upward is
                                    // also refused.
                                    int i_val = Integer.parseInt((String) newValue);
                                    // nie za mala, bo wieksza od minimum
                                    // musi byc,
                                    // ale i mniejsza niz 1000
                                    return (i_val > 1) && (i_val < 1000) && (i_val > LotteryConfig.minNumber);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return false;
                                }
                            }
                        });
            } else {
                pe_number.setEnabled(false);
                pe_min.setEnabled(false);
                pe_max.setEnabled(false);
            }

            // Summaries show the LotteryConfig values, not the stored text, so right after
            // choosing a preset they show the preset's numbers, for example 6, 1 and 38 for "386".
            EditTextPreference pref = findPreference("key_ball_number");
            if (pref != null)
                pref.setSummary("" + LotteryConfig.ballCount);

            EditTextPreference pref2 = findPreference("key_number_min");
            if (pref2 != null)
                pref2.setSummary("" + LotteryConfig.minNumber);

            EditTextPreference pref3 = findPreference("key_number_max");
            if (pref3 != null)
                pref3.setSummary("" + LotteryConfig.maxNumber);
        }

        /**
         * Registering the listener comes first, so later edits on this screen reach
         * onSharedPreferenceChanged. Any failure, such as a missing preference or an out-of-range
         * index, is caught and logged, and the remaining setup is skipped.
         */
        private void initPreferences() {
            try {
                SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
                if (sharedPrefs != null) {
                    sharedPrefs.registerOnSharedPreferenceChangeListener(this);

                    ListPreference bg = findPreference("key_bg_type");
                    // bgType is used both as the list position and as the index into bg_type; for
                    // example bgType 2 selects the third entry and the third summary.
                    bg.setValueIndex(LotteryConfig.bgType);
                    String[] arr_bg_type = getResources().getStringArray(R.array.bg_type);
                    bg.setSummary(arr_bg_type[LotteryConfig.bgType]);

                    ListPreference nt = findPreference("key_number_type");

                    // The numberType code is looked up as a list value. A code that is not among
                    // the values gives -1, which falls back to position 3, the custom entry.
                    int typeIndex = nt.findIndexOfValue("" + LotteryConfig.numberType);

                    if (typeIndex <= -1)
                        typeIndex = 3;

                    nt.setValueIndex(typeIndex);
                    String[] arr_nt = getResources().getStringArray(R.array.arr_number_type);
                    nt.setSummary(arr_nt[typeIndex]);

                    updateNumberPrefs(typeIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // Inflates the preference screen from XML; every key searched for in this fragment
            // must be defined there.
            setPreferencesFromResource(R.xml.preferencesetting, s);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A null key or a null preferences object carries nothing to copy into LotteryConfig,
            // so both return early.
            if (key == null)
                return;

            if (sharedPreferences == null)
                return;

            try {
                // Resetting clears every key, the reset flag included, then recreates the activity
                // so that onCreate reloads the defaults into LotteryConfig.
                if (key.equals("reset")) {
                    if (sharedPreferences.getBoolean(key, false)) {
                        if (getActivity() != null) {
                            resetSettings(getActivity());
                            getActivity().recreate();
                        }
                    }
                } else if (key.equals("key_bg_type")) {
                    Preference preference = findPreference(key);

                    if (preference != null) {
                        if (preference instanceof ListPreference) {
                            ListPreference listPref = (ListPreference) preference;
                            // The list value is a digit string that becomes both bgType and the
                            // index into bg_type for the summary.
                            LotteryConfig.bgType = Integer.parseInt(listPref.getValue());

                            String[] arr_bg_type = getResources().getStringArray(R.array.bg_type);
                            preference.setSummary(arr_bg_type[LotteryConfig.bgType]);
                        }
                    }
                } else if (key.equals("key_number_type")) {
                    Preference preference = findPreference(key);

                    if (preference != null) {
                        if (preference instanceof ListPreference) {
                            ListPreference listPref = (ListPreference) preference;
                            String typeValue = listPref.getValue();

                            Preference pe_number = findPreference("key_ball_number");
                            Preference pe_min = findPreference("key_number_min");
                            Preference pe_max = findPreference("key_number_max");

                            // All three fields are disabled first and re-enabled only in the
                            // custom branch; updateNumberPrefs below sets the enabled state again
                            // and attaches the validators.
                            pe_number.setEnabled(false);
                            pe_min.setEnabled(false);
                            pe_max.setEnabled(false);

                            // typeIndex is the list position used for the summary and
                            // updateNumberPrefs. It is not the numberType code.
                            int typeIndex = 0;

                            if (typeValue.equals("386")) {
                                LotteryConfig.numberType = 386;
                                typeIndex = 0;
                                LotteryConfig.ballCount = 6;
                                LotteryConfig.minNumber = 1;
                                LotteryConfig.maxNumber = 38;
                            } else if (typeValue.equals("496")) {
                                LotteryConfig.numberType = 496;
                                typeIndex = 1;
                                LotteryConfig.ballCount = 6;
                                LotteryConfig.minNumber = 1;
                                LotteryConfig.maxNumber = 49;
                            } else if (typeValue.equals("539")) {
                                LotteryConfig.numberType = 539;
                                typeIndex = 2;
                                LotteryConfig.ballCount = 5;
                                LotteryConfig.minNumber = 1;
                                LotteryConfig.maxNumber = 39;
                            } else {
                                typeIndex = 3;
                                LotteryConfig.numberType = 0;
                                pe_number.setEnabled(true);
                                pe_min.setEnabled(true);
                                pe_max.setEnabled(true);
                                LotteryConfig.ballCount = 10;
                                LotteryConfig.minNumber = 1;
                                LotteryConfig.maxNumber = 999;
                            }

                            String[] arr_nt = getResources().getStringArray(R.array.arr_number_type);
                            preference.setSummary("" + arr_nt[typeIndex]);

                            updateNumberPrefs(typeIndex);
                        }
                    }
                } else {
                    Preference preference = findPreference(key);

                    if (preference != null) {
                        if (preference instanceof EditTextPreference) {
                            if (key.equals("key_ball_number")) {
                                EditTextPreference editTextPrefs = (EditTextPreference) preference;
                                // A count outside 1 to 10 becomes 10, backing up the validator;
                                // the summary shows the raw stored text.
                                LotteryConfig.ballCount = Integer.parseInt(editTextPrefs.getText());
                                if (LotteryConfig.ballCount <= 0 || LotteryConfig.ballCount > 10)
                                    LotteryConfig.ballCount = 10;

                                preference.setSummary(editTextPrefs.getText() + "");
                            } else if (key.equals("key_number_min")) {
                                EditTextPreference editTextPrefs = (EditTextPreference) preference;
                                LotteryConfig.minNumber = Integer.parseInt(editTextPrefs.getText());

                                // A minimum outside 0 to 997 becomes 1.
                                if (LotteryConfig.minNumber <= -1 || LotteryConfig.minNumber >= 998)
                                    LotteryConfig.minNumber = 1;

                                preference.setSummary(editTextPrefs.getText() + "");
                            } else if (key.equals("key_number_max")) {
                                EditTextPreference editTextPrefs = (EditTextPreference) preference;
                                LotteryConfig.maxNumber = Integer.parseInt(editTextPrefs.getText());
                                if (LotteryConfig.maxNumber <= 1 || LotteryConfig.minNumber >= 1000) {
                                    LotteryConfig.maxNumber = 999;
                                }

                                preference.setSummary(editTextPrefs.getText() + "");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A parse failure or a missing preference ends up here and is only logged; any
                // LotteryConfig fields already set in this call keep their new values.
                e.printStackTrace();
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs each time the fragment becomes visible, so the selections and summaries are
            // rebuilt from LotteryConfig and the listener is registered again.
            initPreferences();
        }

        @Override
        public void onStop() {
            super.onStop();
            // Matches the registration in initPreferences, so no change callbacks arrive while the
            // fragment is stopped.
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
