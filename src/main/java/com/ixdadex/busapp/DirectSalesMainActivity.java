/*
 * Serves as the direct-sales home screen: each button starts its own activity, and the two invoice
 * buttons are always hidden. A locale listener registered on MainApplication only raises the
 * needsRecreate flag. onResume checks that flag and posts a recreate, so a locale change reported
 * by the application is applied the next time this screen resumes. The menu opens
 * SettingsActivity.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ixdadex.busapp.yeaunglan.R;

import java.util.Locale;

public class DirectSalesMainActivity extends ActionBarActivity {

    /**
     * Set by the locale listener and cleared in onResume once a recreate has been posted.
     */
    private boolean needsRecreate = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.searchBusButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(DirectSalesMainActivity.this, DirectSalesSearchTripActivity.class));
            }
        });

        findViewById(R.id.viewMyBookingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(DirectSalesMainActivity.this, DirectSalesMyBookingsActivity.class));
            }
        });

        View viewOutstandingInvoicesButton = findViewById(R.id.viewOutstandingInvoicesButton);
        // Both invoice buttons are hidden here every time, whatever the layout declares.
        viewOutstandingInvoicesButton.setVisibility(View.GONE);

        View viewPaidInvoicesButton = findViewById(R.id.viewPaidInvoicesButton);
        viewPaidInvoicesButton.setVisibility(View.GONE);


        findViewById(R.id.viewContactButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(DirectSalesMainActivity.this, HelpActivity.class));
            }
        });


        findViewById(R.id.viewPhotosButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(DirectSalesMainActivity.this, GalleryActivity.class));
            }
        });

        MainApplication app = (MainApplication) getApplication();
        // The listener only records the change, so recreation happens in onResume rather than at
        // whatever moment the application reports the new locale.
        app.setLocaleListener(new MainApplication.LocaleChangeListener() {
            @Override
            public void onLocaleChanged(Locale newLocale) {

                needsRecreate = true;
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_directsales_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if( id == R.id.action_font_settings){
            // After opening settings, control still falls through to super, whose result is
            // returned.
            startActivity(new Intent(this, SettingsActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (needsRecreate) {
            Handler handler = new Handler();
            // recreate is posted with a 1 ms delay, so it runs after onResume has finished rather
            // than inside it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            }, 1);

            // The flag is cleared at once, so a later onResume before the post runs does not queue
            // a second recreate.
            needsRecreate = false;
        }
    }

}
