/*
 * Shows the help text from the help_content string resource. The resource is parsed with
 * Html.fromHtml and reduced to plain text; when the application reports a Zawgyi locale, that text
 * goes through ZawgyiConverter.convert before it is shown. The options menu offers logout, which
 * clears the auth token and replaces this screen with LoginActivity, and change password.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixdadex.busapp.display.FontLoader;
import com.ixdadex.busapp.display.ZawgyiConverter;
import com.ixdadex.busapp.yeaunglan.R;

public class HelpActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        String appName = getString(R.string.app_name);
        String appNameHtml = "<small>" + appName + "</small>";
        // The small tags make Html.fromHtml render the app name smaller than the title.
        toolbar.setSubtitle(Html.fromHtml(appNameHtml));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        MainApplication app = (MainApplication) getApplication();
        TextView contentTextView = (TextView) findViewById(R.id.helpContentTextView);
        // The normal typeface from FontLoader is applied before the text is set.
        contentTextView.setTypeface(FontLoader.getTypeface(this, Typeface.NORMAL));
        if (app.isZawgyiLocale()) {        	
        	// toString drops the HTML spans, so the converter receives plain characters and both
        	// branches display unstyled text.
        	String convertedStr = ZawgyiConverter.convert(Html.fromHtml(getResources().getString(R.string.help_content)).toString());
        	contentTextView.setText(convertedStr);
        } else {
        	contentTextView.setText(Html.fromHtml(getResources().getString(R.string.help_content)).toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_logout) {
            MainApplication app = (MainApplication) getApplication();
            app.clearAuthToken();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            // finish removes this screen, so Back from the login screen does not return to help.
            finish();
            return true;
        } else if (id == R.id.action_change_password) {
        	Intent intent = new Intent(this, ChangePasswordActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
