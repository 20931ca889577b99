/*
 * Opens a payment page inside a WebView by posting a form-encoded request built from the invoice
 * id in the launching intent, then watches each finished page load. When a finished page's URL
 * contains both fixed markers, it waits four seconds and replaces this screen with the bookings
 * screen. The toolbar and options menu are standard, and the settings item is consumed without any
 * action.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdadex.busapp.yeaunglan.R;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.util.EncodingUtils;

public class WebViewActivity
        extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        final Toolbar toolbar = (Toolbar) findViewById(
                R.id.app_bar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // The extra is left-padded with zeros to 20 characters, so "42" becomes eighteen zeros
        // followed by 42, and a longer value is left as is. The same padded value is sent as both
        // the reference and the invoice number.
        String invoiceId = StringUtils.leftPad(intent.getStringExtra("INVOICE_ID"), 20, '0');
        WebView webView = (WebView) this.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Both substrings must appear in the same URL; a page matching only one does not
                // navigate. Each matching finished load posts its own delayed task, which is why
                // the run body checks isFinishing.
                if (url.contains("confirmation") &&
                        url.contains("acmetravel")) {
                    final Intent i = new Intent(WebViewActivity.this, MyBookingsActivity.class);
                    // The Handler is made inside the WebView callback on the main thread, so the
                    // delayed activity start also runs on that thread.
                    Handler handler =
                            new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Only the first finished confirmation page opens the bookings, and
                            // this screen leaves the back stack.
                            if (!isFinishing()) {
                                startActivity(i);
                                finish();
                            }
                        }
                    }, 4000);
                }
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        // The posted page and any pages it leads to load in this WebView, and scripts on them run
        // only because JavaScript is enabled here.
        webView.getSettings().setJavaScriptEnabled(true);

        // Pairs are joined with & without URL-encoding, so each value is sent exactly as written;
        // the amount is fixed at 15000.
        String inputParams = "REQUEST[1].MERCHANTID=YOUR_MERCHANT_ID&" +
                "REQUEST[1].REFERENCEID=" + invoiceId + "&"
                + "REQUEST[1].INVOICENO=" + invoiceId + "&"
                + "REQUEST[1].CURRENCY=MMK&"
                + "REQUEST[1].AMOUNT=15000&" +
                "REQUEST[1].ITEMNAME=Booking&" +
                "REQUEST[1].ITEMDESC=Description";
        // postUrl sends a POST whose body is the UTF-8 bytes of the parameter string, and the
        // server's reply is shown in this WebView.
        webView.postUrl("https://online.cbbank" +
                        ".com.mm/CBPay/servletcontroller",
                EncodingUtils.getBytes(
                        inputParams, "UTF-8"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the
        // action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true marks the settings item handled; every other item goes to the
            // superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
