package com.fc2.blog9.fgctaskx;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.Toast;

/**
 * Preferences表示
 *
 */
public class PrefarencesActivity extends Activity
        implements Preference.OnPreferenceClickListener {

    private static final String ACT_TAG = "FGCTaskX";

    //変数定義
    static ListPreference languagePref;
    /**
     * These static fields are filled in PrefsFragment.onCreate and read by updatePrefSummaries, so
     * they must be set before any summary update runs.
     */
    static ListPreference checkmarkPref;
    static Preference backupPref;
    static Preference restorePref;
    static Preference aboutPref;
    static Preference guidelinePref;
    static Preference developerPref;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(ACT_TAG, "*** Prefarences ***　onCreate");

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PrefsFragment())
                    .commit();
        }

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Log.d(ACT_TAG, "onPreferenceClick");

        // The preference items register the fragment's listener, not this one, so this only logs
        // and reports the click as handled.
        return true;
    }

    public static class PrefsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

        /**
         * Preferenceアイテムのサマリー更新
         */
        private void updatePrefSummaries() {
            Log.d(ACT_TAG, "prefItemUpdate");


            // getEntry gives the human-readable label of the stored value, so the summary shows
            // the current choice rather than its raw value.
            languagePref.setSummary(languagePref.getEntry());
            checkmarkPref.setSummary(checkmarkPref.getEntry());

        }

        /**
         * Preferences作成
         *  - Fragment#onCreate()
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(ACT_TAG, "PrefsFragment　onCreate");

            // setRetainInstance(true) keeps the same fragment instance across configuration
            // changes, so onCreate does not run again on rotation.
            setRetainInstance(true);

            addPreferencesFromResource(R.xml.preferences);
            languagePref = (ListPreference) findPreference("LANGUAGE");
            checkmarkPref = (ListPreference) findPreference("CHECKMARK");

            backupPref = findPreference("BACKUP");
            restorePref = findPreference("RESTORE");

            aboutPref = findPreference("ABOUTAPP");
            guidelinePref = findPreference("GUIDELINE");
            developerPref = findPreference("DEVELOPER");

            // Summaries are filled once here; after that, only changes to LANGUAGE or CHECKMARK
            // refresh them.
            updatePrefSummaries();

            // The fragment itself handles clicks on all five action items.
            backupPref.setOnPreferenceClickListener(this);
            restorePref.setOnPreferenceClickListener(this);
            aboutPref.setOnPreferenceClickListener(this);
            guidelinePref.setOnPreferenceClickListener(this);
            developerPref.setOnPreferenceClickListener(this);
        }
        //リスナー解除
        @Override
        public void onPause() {
            // This pairs with the registration in onResume, so changes are observed only while the
            // screen is in the foreground.
            super.onPause();

            // Unregistration of shared set change listeners
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Log.d(ACT_TAG, "onPreferenceClick");

            Intent intent = null;
            Uri uri;
            if (preference.getKey().equals("BACKUP")) {
                intent = new Intent(getActivity(), BaseActivity.class);
                // BaseActivity passes 302 or 301 to MaintenanceFragment as its operation mode.
                intent.putExtra("OPERATION_MODE", 302);
            } else if (preference.getKey().equals("RESTORE")) {
                intent = new Intent(getActivity(), BaseActivity.class);
                intent.putExtra("OPERATION_MODE", 301);
            } else if (preference.getKey().equals("ABOUTAPP")) {
                intent = new Intent(getActivity(), DisplayActivity.class);
                intent.putExtra("DISPLAY_MODE", "ABOUT");
            } else if (preference.getKey().equals("GUIDELINE")) {
                // The guideline and developer branches start their own view intents and leave
                // intent null, so the shared startActivity below is skipped for them.
                uri = Uri.parse("http://guide.example/blog-entry-441.html");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } else if (preference.getKey().equals("DEVELOPER")) {
                uri = Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                // startActivity throws when no installed app can handle the store link; the
                // exception is caught and a short toast is shown instead.
                try{
                    startActivity(i);
                }catch (Exception e){
                    Toast.makeText(getActivity(),getString(R.string.msg_playstore_abort), Toast.LENGTH_SHORT).show();
                }
            }
            if (intent != null) {
                startActivity(intent);
            }
            // Returning false reports the click as not consumed, so the preference's default click
            // handling still runs after these intents start.
            return false;
        }

        /**
         * Fragment#onResume()
         *   設定変更リスナーの登録
         */
        @Override
        public void onResume() {
            super.onResume();
            // Unregistering before registering leaves the fragment registered once, even if
            // onResume runs again without a matching onPause.
            Log.d(ACT_TAG, "*** onResume ***");

            //先にunregisterする
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);

            // Set up a listener whenever a key changes
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        /**
         * 設定変更Listener
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.d(ACT_TAG, "設定が変更された*" + key + "*");
            // Only the two list keys have summaries that reflect their value; changes to any other
            // key are ignored here.
            if (key.equals("LANGUAGE") || key.equals("CHECKMARK") ) {
                // 設定変更時にはサマリーを更新する
                updatePrefSummaries();
            }
        }
    }
}
