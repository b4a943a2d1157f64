/*
 * Settings screen built from a preference XML inside a nested fragment. The fragment sets the
 * locale from the saved language, fills in a default language when none is stored, labels each
 * preference with its current value and caches the brightness threshold. While the activity is
 * resumed, it listens for preference changes: it refreshes titles, reapplies the locale when the
 * language changes and updates the cached threshold. Language codes are mapped by index between
 * supportedLanguageCodes and the languageCodes resource array, so both must list languages in the
 * same order.
 */
package com.midania.crossstitcheditorpro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Each SettingsActivity has its own fragment. onPause, onResume and the change listener reach
     * the preferences through it.
     */
    private final SettingsFragment settingsFragment = new SettingsFragment();
    /**
     * -1 means not loaded yet; getBrightnessThreshold fills it on first use, and the fragment and
     * the change listener overwrite it.
     */
    private static int cachedBrightnessThreshold = -1;
    /**
     * Entry i here pairs with entry i of R.array.languageCodes in getDefaultLanguage and
     * getSavedLanguage.
     */
    private static final ArrayList<String> supportedLanguageCodes = new ArrayList<>(Arrays.asList("en", "es", "it", "pt", "ru"));

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Applied before the preferences are inflated, so the titles built below use the saved
            // language.
            CrossStitchEditorApplication.applyLocale(CrossStitchEditorApplication.getAppContext().getResources(), getSavedLanguage());

            addPreferencesFromResource(R.xml.preferences);

            final ListPreference listPref = (ListPreference) getPreferenceScreen().findPreference("language");

            // If no language is currently selected
            if (listPref.getValue() == null) {
                // indexOf returns -1 when the default code is not among the entry values, and
                // Math.max turns that into the first entry.
                final List<CharSequence> listEntries = Arrays.asList(listPref.getEntryValues());
                final int defaultIndex = listEntries.indexOf(getDefaultLanguage());

                // Set to list index found above
                listPref.setValueIndex(Math.max(0, defaultIndex));
            }

            updatePreferenceTitle(getPreferenceScreen().findPreference("language"));
            updatePreferenceTitle(getPreferenceScreen().findPreference("fabricCount"));
            updatePreferenceTitle(getPreferenceScreen().findPreference("exportOption"));
            updatePreferenceTitle(getPreferenceScreen().findPreference("unsavedActions"));
            updatePreferenceTitle(getPreferenceScreen().findPreference("brightnessThreshold"));

            // Seeds the static cache from the preference, so later calls to getBrightnessThreshold
            // need no preference read.
            cachedBrightnessThreshold = ((SeekBarPreference) getPreferenceScreen().findPreference("brightnessThreshold")).getValue();
        }
    }

    /**
     * When nothing is cached, reads the stored int with 125 as its default, and also uses 125 if
     * no preferences object is returned.
     */
    public static int getBrightnessThreshold() {
        if (cachedBrightnessThreshold == -1) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
            cachedBrightnessThreshold = (preferences != null) ? preferences.getInt("brightnessThreshold", 125) : 125;
        }
        return cachedBrightnessThreshold;
    }

    /**
     * Maps the device language to a resource code by position: "it" is index 2 here, giving
     * languageCodes[2]. An unlisted language gives index -1, and the resulting out-of-bounds
     * exception is caught, leaving languageCodes[0].
     */
    private static String getDefaultLanguage() {
        // Use the currently set system/device language
        final String currentLanguage = Locale.getDefault().getLanguage();
        final String[] languageCodes = CrossStitchEditorApplication.getAppContext().getResources().getStringArray(R.array.languageCodes);
        String defaultLanguageCode = languageCodes[0];

        try {
            // Set to list index if possible
            defaultLanguageCode = languageCodes[supportedLanguageCodes.indexOf(currentLanguage)];
        }
        catch (final Exception ignored) {
        }

        return defaultLanguageCode;
    }

    public static String getSavedLanguage() {
        String selectedLanguage = "";

        try {
            final String[] languageCodes = CrossStitchEditorApplication.getAppContext().getResources().getStringArray(R.array.languageCodes);
            final SharedPreferences languagePreferences = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
            // Reverses getDefaultLanguage: the stored resource code, or the default one, is found
            // in languageCodes, and its index picks the short code. A code that is not in the
            // array gives -1, get throws, and selectedLanguage keeps its initial value.
            final String languageCode = languagePreferences.getString("language", getDefaultLanguage());

            final List<String> languageCodeList = Arrays.asList(languageCodes);
            final int index = languageCodeList.indexOf(languageCode);

            selectedLanguage = supportedLanguageCodes.get(index);
        }
        catch (final Exception ignored) {
        }

        return selectedLanguage;
    }

    /**
     * Sets the title to a localized label followed by the current entry or value, such as the
     * brightness label followed by ": 125"; preferences with other keys are left unchanged.
     */
    private static void updatePreferenceTitle(final Preference preference) {
        if (preference.getKey().equals("fabricCount")) {
            preference.setTitle(CrossStitchEditorApplication.getAppContext().getString(R.string.fabric_count) + ": " + ((ListPreference) preference).getEntry());
        }

        if (preference.getKey().equals("exportOption")) {
            preference.setTitle(CrossStitchEditorApplication.getAppContext().getString(R.string.export_size) + ": " + ((ListPreference) preference).getEntry());
        }

        if (preference.getKey().equals("unsavedActions")) {
            preference.setTitle(CrossStitchEditorApplication.getAppContext().getString(R.string.unsaved_actions) + ": " + ((ListPreference) preference).getEntry());
        }

        if (preference.getKey().equals("brightnessThreshold")) {
            preference.setTitle(CrossStitchEditorApplication.getAppContext().getString(R.string.foreground_brightness) + ": " + ((SeekBarPreference) preference).getValue());
        }

        if (preference.getKey().equals("language")) {
            preference.setTitle(CrossStitchEditorApplication.getAppContext().getString(R.string.language) + ": " + ((ListPreference) preference).getEntry());
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Puts the single fragment instance in the content area; onPause, onResume and the change
        // listener then use its preference screen.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is registered only between onResume and onPause, so changes made while the
        // activity is in the background do not update titles or the cache here.
        settingsFragment.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        settingsFragment.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // findPreference returns null for keys not on this screen; both instanceof checks then
        // fail, and only the language branch can still run.
        final Preference connectionPref = settingsFragment.findPreference(key);

        if (connectionPref instanceof ListPreference) {
            updatePreferenceTitle(connectionPref);
        }

        // The locale is reapplied through getSavedLanguage, which reads the newly stored code.
        if (key.equals("language")) {
            CrossStitchEditorApplication.applyLocale(getResources(), getSavedLanguage());
            CrossStitchEditorApplication.showToast(Gravity.CENTER, getResources().getString(R.string.change_applies_to_new_designs));
        }

        if (connectionPref instanceof SeekBarPreference) {
            updatePreferenceTitle(connectionPref);
            // Runs after SeekBarPreference.onClick has set and persisted the value, so getValue
            // already returns the new number.
            cachedBrightnessThreshold = ((SeekBarPreference) connectionPref).getValue();
        }
    }
}
