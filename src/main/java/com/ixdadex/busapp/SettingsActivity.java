/*
 * Lets the user pick the app language and, when the chosen locale's country is "ZA", whether to
 * use the system font, then stores both on MainApplication when Save is tapped. onCreate copies
 * the application's current locale into selectedLocale, maps it to a LanguageOption for the label,
 * and wires that label to showLanguagePicker. The picker's listener replaces selectedLocale and
 * shows or hides the font checkbox. Nothing is written to the application until the save button
 * runs, so leaving the screen without saving discards the choice.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdadex.busapp.yeaunglan.R;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class SettingsActivity extends ActionBarActivity {
    /**
     * LinkedHashMap keeps insertion order, so the picker lists English first and then the two
     * Myanmar entries in this order; getLanguageOption only ever produces these three keys.
     */
    private static final Map<String, LanguageOption> languageOptions = new LinkedHashMap<String, LanguageOption>() {{
        put("en", new LanguageOption("English", new Locale("en")));
        put("en-rMM", new LanguageOption("Myanmar (Unicode)", new Locale("en","MM")));
        put("en-rZA", new LanguageOption("Myanmar (Zawgyi)", new Locale("en","ZA")));
    }};
    /**
     * Holds the locale picked on this screen but not yet saved; it starts as the application's
     * locale in onCreate and is committed only by the save button.
     */
    private Locale selectedLocale = null;
    /**
     * Copies keys and labels into two parallel arrays in map order, so the index the dialog
     * reports maps back to the key at the same position; e.g. tapping the second row gives which =
     * 1, key "en-rMM", and the listener receives the Unicode option. Cancel closes the dialog
     * without calling the listener.
     */
    private void showLanguagePicker(final LanguageSelectionListener listener){
        final String[] languageKeys = new String[languageOptions.size()];
        String[] languageLabels = new String[languageOptions.size()];

        int optionIndex = 0;
        for(String key : languageOptions.keySet()){
            languageKeys[optionIndex] = key;
            languageLabels[optionIndex] = languageOptions.get(key).getLabel();
            optionIndex++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Language");
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter(
                this, android.R.layout.select_dialog_item, android.R.id.text1, languageLabels);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String selectedKey = languageKeys[which];
                LanguageOption languageOption = languageOptions.get(selectedKey);
                listener.onLanguageSelected(languageOption);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Chooses the option from the locale's country alone, ignoring its language: "MM" gives
     * "en-rMM", "ZA" gives "en-rZA", and any other country, including an empty one, falls back to
     * "en"; e.g. a locale with language "my" and country "MM" still maps to the Unicode entry.
     */
    private static LanguageOption getLanguageOption(Locale locale){
        String key = "en";
        if(locale.getCountry() != null){
            if(locale.getCountry().equals("MM")){
                key = "en-rMM";
            }else if(locale.getCountry().equals("ZA")){
                key = "en-rZA";
            }
        }

        return languageOptions.get(key);
    }

    /**
     * True only when the country is exactly "ZA"; this alone decides whether the system-font
     * checkbox is shown.
     */
    private static boolean isZawgyi(Locale locale){
        boolean result = false;
        if(locale.getCountry()!=null){
            result = locale.getCountry().equals("ZA");
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final TextView localeText = (TextView) findViewById(R.id.localeTextView);
        final AppCompatCheckBox useSystemFontCheckBox = (AppCompatCheckBox) findViewById(R.id.userSystemFontCheckBox);
        final Button button = (Button) findViewById(R.id.saveSettingsButton);
        MainApplication application = (MainApplication) getApplication();
        selectedLocale = application.getLocale();
        // Hidden first and shown only for "ZA", but its checked state is loaded either way, so
        // picking that language later in the picker reveals the stored value.
        useSystemFontCheckBox.setVisibility(View.GONE);
        useSystemFontCheckBox.setChecked(application.isUseSystemZawgyiFont());
        if(isZawgyi(selectedLocale)){
            useSystemFontCheckBox.setVisibility(View.VISIBLE);
        }
        LanguageOption languageOption = getLanguageOption(selectedLocale);
        localeText.setText(languageOption.getLabel());
        localeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguagePicker(new LanguageSelectionListener() {
                    @Override
                    public void onLanguageSelected(LanguageOption languageOption) {
                        // Updates only the in-memory choice and the label; the application keeps
                        // its old locale until save.
                        selectedLocale = languageOption.getLocale();
                        localeText.setText(languageOption.getLabel());
                        if(isZawgyi(selectedLocale)){
                            useSystemFontCheckBox.setVisibility(View.VISIBLE);
                        }else{
                            useSystemFontCheckBox.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedLocale comes from application.getLocale in onCreate or from a
                // LanguageOption's locale, so this guard skips saving only when the application
                // returned null.
                if(selectedLocale !=null) {
                    MainApplication app = (MainApplication) getApplication();
                    app.setLocale(selectedLocale);
                    // The checkbox state is saved even while it is hidden, so for a non-"ZA"
                    // locale the stored flag keeps whatever value the box held.
                    app.setUseSystemZawgyiFont(useSystemFontCheckBox.isChecked());
                    Toast.makeText(SettingsActivity.this, "Language is changed",
                            Toast.LENGTH_SHORT).show();
                    // Settings closes right after saving; this activity does not reapply the
                    // locale to itself.
                    SettingsActivity.this.finish();
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs a display label with the Locale applied when that entry is chosen; both fields are set
     * only in the constructor.
     */
    public static class LanguageOption{
        public LanguageOption(String label, Locale locale){
            this.locale = locale;
            this.label = label;
        }
        private Locale locale;
        private String label;

        public Locale getLocale() {
            return locale;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Callback through which showLanguagePicker hands back the tapped option; it fires only for a
     * row tap, never for Cancel.
     */
    interface LanguageSelectionListener{
        void onLanguageSelected(LanguageOption languageOption);
    }
}
