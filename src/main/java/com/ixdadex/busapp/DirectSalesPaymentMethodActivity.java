/*
 * Shows a progress layout, binds to the Chrome Custom Tabs service, and once that service connects
 * opens the operator's payment-selection web page for one booking attempt in a custom tab. The
 * booking attempt id and integrity hash are read from the launching intent inside the connected
 * callback, so the tab opens only after the bind succeeds. Pressing back or the toolbar up arrow
 * goes through the same confirmation dialog before the activity finishes. onDestroy unbinds the
 * connection and drops the stored client and session.
 */
package com.ixdadex.busapp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.ixdadex.busapp.widgets.CustomFontTextView;
import com.ixdadex.busapp.yeaunglan.R;

public class DirectSalesPaymentMethodActivity extends ActionBarActivity {

    private CustomFontTextView fontTextView = null;

    private CustomTabsClient tabsClient;
    private CustomTabsSession tabsSession;
    private CustomTabsServiceConnection serviceConnection;

    /**
     * Asks before leaving. Only the positive button finishes the activity; the negative button has
     * a null listener, so it just closes the dialog and the user stays on this screen.
     */
    private void confirmDismiss() {
        new AlertDialog.Builder(this)
                .setTitle("Dismiss the current selection?")
                .setMessage("Your current selection will be dismissed.")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DirectSalesPaymentMethodActivity.this.finish();
                    }

                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Back does not finish directly; it goes through confirmDismiss so the selection is dropped
     * only after the user confirms.
     */
    @Override
    public void onBackPressed() {
        this.confirmDismiss();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The progress layout stays on screen as a placeholder while the custom tab is being
        // prepared.
        setContentView(R.layout.activity_progress);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initializing Custom Tabs

        this.serviceConnection = new CustomTabsServiceConnection() {

            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // The client is kept so that onServiceDisconnected and onDestroy can clear it.
                // warmup with flags 0 lets the browser start before the launch below.
                DirectSalesPaymentMethodActivity.this.tabsClient = client;
                DirectSalesPaymentMethodActivity.this.tabsClient.warmup(0L);
                DirectSalesPaymentMethodActivity.this.tabsSession = DirectSalesPaymentMethodActivity.this.tabsClient.newSession(null);

                // A missing id extra gives 0 and a missing hash gives null, and both are
                // concatenated as they are. For example, id 42 with hash "abc" gives the endpoint
                // plus "paymentselection/42?integrity=abc".
                final long bookingAttemptId = getIntent().getLongExtra("BOOKING_ATTEMPT_ID", 0);
                final String bookingAttemptIntegrity = getIntent().getStringExtra("INTENT_KEY_BOOKING_INTEGRITY_HASH");
                final String paymentPlatformUrl = getString(R.string.operator_wrapper_web_end_point) + "paymentselection/" + bookingAttemptId + "?integrity=" + bookingAttemptIntegrity;

                // Building with the session from newSession ties the launched tab to this service
                // connection. The toolbar takes the app's primary colour and the page title is
                // hidden.
                final CustomTabsIntent intent = new CustomTabsIntent.Builder(DirectSalesPaymentMethodActivity.this.tabsSession)
                        .setToolbarColor(ContextCompat.getColor(DirectSalesPaymentMethodActivity.this, R.color.app_color_primary))
                        .setShowTitle(false)
                        .build();

                intent.launchUrl(DirectSalesPaymentMethodActivity.this, Uri.parse(paymentPlatformUrl));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the client is cleared here; the session field keeps its value until
                // onDestroy.
                DirectSalesPaymentMethodActivity.this.tabsClient = null;
            }

        };

        // The bind names the Chrome package explicitly. The launch happens only in the connected
        // callback above, so if the bind does not connect, no page opens.
        CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", this.serviceConnection);

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (this.serviceConnection != null) {
            unbindService(this.serviceConnection);
            this.tabsClient = null;
            this.tabsSession = null;

            super.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow uses the same confirmation as the back button instead of navigating up
        // straight away.
        if (item.getItemId() == android.R.id.home) {
            this.confirmDismiss();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
