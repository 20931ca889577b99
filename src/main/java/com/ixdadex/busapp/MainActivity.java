/*
 * Adds the agent's own screens to the inherited home menu. The parent's onCreate builds the screen
 * first. This class then wires four buttons, each of which starts one activity with no extras. The
 * two invoice buttons are also made visible here.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixdadex.busapp.yeaunglan.R;

/**
 * The agent's home menu. It is the direct-sales home (menu, help, gallery and the re-create after a
 * locale change) with the agent's own search and bookings screens and the two invoice buttons shown.
 */
public class MainActivity extends DirectSalesMainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: it inflates the layout that the findViewById calls below rely on, and it
        // also wires the inherited buttons.
        super.onCreate(savedInstanceState);

        // Replaces any click listener the parent set on this button, so the agent's search screen
        // opens.
        findViewById(R.id.searchBusButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SearchTripActivity.class));
            }
        });

        findViewById(R.id.viewMyBookingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MyBookingsActivity.class));
            }
        });

        // The outstanding and paid invoice buttons are set to VISIBLE in code, so they show no
        // matter what visibility the layout gives them.
        View viewOutstandingInvoicesButton = findViewById(R.id.viewOutstandingInvoicesButton);
        viewOutstandingInvoicesButton.setVisibility(View.VISIBLE);
        viewOutstandingInvoicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, OutstandingBookingsActivity.class));
            }
        });

        View viewPaidInvoicesButton = findViewById(R.id.viewPaidInvoicesButton);
        viewPaidInvoicesButton.setVisibility(View.VISIBLE);
        viewPaidInvoicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, InvoicesActivity.class));
            }
        });
    }
}
