/*
 * Shows an agent's outstanding bookings for one booking date or departure date, loaded page by
 * page, along with a credit summary, a pay button and an option to share the list as a
 * spreadsheet. onCreate starts with today's booking date. Tapping the info line opens a mode
 * choice and a date picker, and the choice restarts the search through loadBookingsByDate. Tapping
 * the load-more row fetches the next page through loadBookings. Both methods share searchCriteria,
 * which marks the current search so that responses for searches already replaced are ignored. Any
 * request error replaces the whole screen with a message layout.
 */
package com.ixdadex.busapp;

import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdadex.busapp.async.AuthHttpCallAsyncTask;
import com.ixdadex.busapp.export.BookingExcelExporter;
import com.ixdadex.busapp.rest.models.BookingInfoListRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.CreditSummaryRep;
import com.ixdadex.busapp.widgets.AlertDialogHelper;
import com.ixdadex.busapp.widgets.BookingInfoAdapter;
import com.ixdadex.busapp.widgets.ChoiceDialog;
import com.ixdadex.busapp.yeaunglan.R;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;

public class OutstandingBookingsActivity extends ActionBarActivity {

    /**
     * Formats dates for the API as zero-padded year-month-day; the fixed English locale keeps the
     * text independent of the device locale.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private BookingInfoAdapter adapter;
    private CustomTabsClient customTabsClient;
    private CustomTabsSession customTabsSession;
    private CustomTabsServiceConnection customTabsConnection;
    /**
     * Chooses which booking API list call a search uses and which date it filters on.
     */
    enum DateMode {
        BOOKING_DATE,
        DEPARTURE_DATE,
    }
    /**
     * Mode of the last date confirmed in the filter dialog; it is set together with selectedDate.
     */
    private DateMode dateMode = DateMode.BOOKING_DATE;
    private String dateKey = "bookingdate";
    /**
     * Last date confirmed in the filter dialog; while it is null the picker opens on today.
     */
    private Date selectedDate = null;
    /**
     * Rows per request; each later page's offset is the number of bookings already in the adapter,
     * so pages follow in steps of this size.
     */
    private int pageSize = 10;
    /**
     * Current search; each date search replaces it with a new instance. It stays null until the
     * first loadBookingsByDate, which onCreate calls, so loadBookings must not run before that.
     */
    private SearchCriteria searchCriteria = null;

    /**
     * Carries no logic; its identity, not its field values, marks which search a response belongs
     * to.
     */
    static class SearchCriteria {
        public DateMode mode;
        public Date date;
    }

    // Loads the next page of bookings for the current search criteria.
    private void loadBookings() {
        final MainApplication application = (MainApplication) getApplication();
        String agentId = application.getLastLoggedInUser().getUserId();
        int offset = adapter.countBookings();
        // Captured now so the callback can tell whether a new date search started while this
        // request was in flight.
        final SearchCriteria criteria = searchCriteria;
        Call<BookingInfoListRep> call = null;

        // Booking-date mode uses the by-booking-date endpoint; departure mode uses the plain
        // listing call with the same date, offset and page size.
        if (searchCriteria.mode == DateMode.BOOKING_DATE) {
            call = application.getBookingApi().listOutstandingBookingsByBookingDate(agentId,
                    dateFormat.format(searchCriteria.date),
                    offset, pageSize, null);
        } else {
            call = application.getBookingApi().listOutstandingBookings(agentId,
                    dateFormat.format(searchCriteria.date),
                    offset, pageSize, null);
        }

        final AuthHttpCallAsyncTask<BookingInfoListRep> async = new AuthHttpCallAsyncTask<>(this, application, call);
        async.setCallback(new AuthHttpCallAsyncTask.AuthCallback<BookingInfoListRep>() {
            @Override
            public void onSuccess(BookingInfoListRep response) {
                // A page for a search that a new date search has replaced is dropped.
                if (criteria != searchCriteria) {
                    return;
                }
                // Removes the progress row added by the load-more click before appending, so new
                // rows follow the earlier bookings directly.
                adapter.removeLoadingItems();
                adapter.appendNewBookings(response.bookingInfoRepList);
                // With 23 matching rows and pageSize 10, the second page at offset 10 brings the
                // count to 20, still below 23, so another load-more row appears. The third page at
                // offset 20 brings it to 23, so none is added.
                if (response.totalRowCount > adapter.countBookings()) {
                    adapter.addLoadMoreItem();
                }
            }

            @Override
            public void onError(Exception ex) {
                // Any failure swaps the whole content view for the message layout, replacing the
                // list, info line and pay button; setLayout rebuilds the toolbar for it.
                setLayout(R.layout.activity_message);
                TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
                if (ex != null) {
                    messageTextView.setText(ex.getMessage());
                    AlertDialogHelper.showMessage(OutstandingBookingsActivity.this, "Outstanding Booking Error", ex.getMessage());
                } else {
                    // A null exception only sets this text, with no dialog.
                    messageTextView.setText("Null exception");
                }
            }
        });
        async.execute();
    }

    /**
     * Rebuilds the toolbar each time a layout is set, because setContentView discards the previous
     * views; used for both the initial screen and the error screen.
     */
    private void setLayout(int layoutId) {
        setContentView(layoutId);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        // Html.fromHtml renders the small tag, so the app name appears as smaller subtitle text.
        String subtitle = "<small>" + getString(R.string.app_name) + "</small>";
        toolbar.setSubtitle(Html.fromHtml(subtitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Starts a fresh search from offset 0: clears the list, shows a progress row and a loading
     * line, and replaces searchCriteria. On success it fills the list and the credit summary
     * through showSummary.
     */
    private void loadBookingsByDate(final DateMode mode, final Date date) {
        // The label plus a short month-and-day date shows in the info line while loading, and
        // again with the total once the response arrives.
        final String label = mode == DateMode.BOOKING_DATE ? "Booking Date By" : "Departure Date By";
        final String dateText = new SimpleDateFormat("MMM dd", Locale.ENGLISH).format(date);

        final TextView infoView = (TextView) findViewById(R.id.infoMessageTextView);
        infoView.setText("Loading... | " + label + " " + dateText);
        final View balanceWrapper = findViewById(R.id.balanceInfoWrapper);
        // The balance section stays hidden until a response for this search arrives.
        balanceWrapper.setVisibility(View.GONE);


        // The list is cleared before the request; a slower response to an earlier search is
        // dropped when it arrives, as searchCriteria no longer matches it.
        adapter.replaceItems(new ArrayList<>());
        adapter.addProgressItem();

        final MainApplication application = (MainApplication) getApplication();
        final String agentId = application.getLastLoggedInUser().getUserId();
        Call<BookingInfoListRep> call = null;

        if (mode == DateMode.BOOKING_DATE) {
            call = application.getBookingApi().listOutstandingBookingsByBookingDate(agentId,
                    dateFormat.format(date),
                    0, pageSize, null);
        } else {
            call = application.getBookingApi().listOutstandingBookings(agentId,
                    dateFormat.format(date),
                    0, pageSize, null);
        }
        // Replaced after the call is built but before it runs, so the callback of any earlier
        // request now sees a different object and returns.
        searchCriteria = new SearchCriteria();
        searchCriteria.mode = mode;
        searchCriteria.date = date;
        final SearchCriteria criteria = searchCriteria;

        final AuthHttpCallAsyncTask<BookingInfoListRep> async = new AuthHttpCallAsyncTask<>(this, application, call);
        async.setCallback(new AuthHttpCallAsyncTask.AuthCallback<BookingInfoListRep>() {
            @Override
            public void onSuccess(BookingInfoListRep response) {
                if (criteria != searchCriteria) {
                    return;
                }
                adapter.removeLoadingItems();

                // totalRowCount is the server's total for the whole search, not the size of this
                // page.
                int count = response.totalRowCount;

                // Set before showSummary, which overwrites this text and hides the balance again
                // when the page is empty.
                infoView.setText(count + " Outstanding | " + label + " " + dateText);
                balanceWrapper.setVisibility(View.VISIBLE);

                showSummary(response);

                // Checked after showSummary has put the first page into the adapter, so 23 rows
                // with pageSize 10 gives 23 > 10 and a load-more row.
                if (response.totalRowCount > adapter.countBookings()) {
                    adapter.addLoadMoreItem();
                }
            }

            @Override
            public void onError(Exception ex) {
                setLayout(R.layout.activity_message);
                TextView messageTextView = (TextView) findViewById(R.id.messageTextView);
                if (ex != null) {
                    messageTextView.setText(ex.getMessage());
                    AlertDialogHelper.showMessage(OutstandingBookingsActivity.this, "Outstanding Booking Error", ex.getMessage());
                } else {
                    messageTextView.setText("Null exception");
                }
            }
        });
        async.execute();
    }

    /**
     * Puts the first page into the adapter and fills in the due amount, available credit and pay
     * button. For an empty page it instead shows a no-bookings line with the available credit.
     */
    private void showSummary(final BookingInfoListRep response) {
        final MainApplication application = (MainApplication) getApplication();
        // Stays 0 when an empty-page response carries no deposit account summary.
        double availableAmount = 0;
        // A grouping pattern with no fraction digits, so fractions are rounded away and 1500000.0
        // prints as 1,500,000.
        DecimalFormat formatter = new DecimalFormat("###,###");

        List<BookingInfoRep> itemList = response.bookingInfoRepList;
        if (itemList.size() > 0) {
            // Replaces the progress row and any earlier rows with this page.
            adapter.replaceItems(itemList);

            final TextView outstandingView = (TextView) findViewById(R.id.outstanding_amount_text);
            final TextView availableView = (TextView) findViewById(R.id.available_amount_text);

            CreditSummaryRep summaryRep = response.depositAccountRep;
            // Available credit is deposit plus credit limit minus used amount; for example 200,000
            // + 100,000 − 50,000 prints "You have 250,000 available."
            availableAmount = summaryRep.depositAmount.amount + summaryRep.creditLimit.amount - summaryRep.usedAmount.amount;
            outstandingView.setText("Due: " + formatter.format(response.totalAmount)  );
            availableView.setText("You have " + formatter.format(availableAmount) + " available.");

            // Final copies for the click listener. Each non-empty search sets the listener again,
            // so the button pays the total of the latest such search.
            final double amount = response.totalAmount;
            final Button payBtn = (Button) findViewById(R.id.pay_now_button);
            payBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(OutstandingBookingsActivity.this, PaymentMethodSettlementActivity.class);
                    intent.putExtra("BOOKING_AMOUNT", amount);
                    // The whole response passes through the application object; only the amount
                    // travels as an intent extra.
                    application.setBookingInfoList(response);
                    startActivity(intent);
            }
            });
        } else {
            CreditSummaryRep summaryRep = response.depositAccountRep;
            if (summaryRep != null) {
                availableAmount = summaryRep.depositAmount.amount + summaryRep.creditLimit.amount - summaryRep.usedAmount.amount;
            }

            final TextView infoView = (TextView) findViewById(R.id.infoMessageTextView);
            // Overwrites the count line written in onSuccess.
            infoView.setText("No outstanding bookings. \n" + "Avail(MMK): " + formatter.format(availableAmount));
            final View balanceWrapper = findViewById(R.id.balanceInfoWrapper);
            balanceWrapper.setVisibility(View.GONE);
        }

    }

    /**
     * Lets the user pick a date mode and then a date; confirming with Select starts a new search
     * with both.
     */
    private void showFilterDialog() {
        HashMap<DateMode, String> optionsMap = new HashMap<>();
        optionsMap.put(DateMode.BOOKING_DATE, "Booking Date");
        optionsMap.put(DateMode.DEPARTURE_DATE, "Departure Date");

        ChoiceDialog dialog = new ChoiceDialog(this, "Settle Outstanding Bookings By");
        dialog.showFromMap(optionsMap, new ChoiceDialog.ChoiceListener() {
            @Override
            public void onSelected(String value, String label) {
                // valueOf needs value to be a DateMode constant name and throws
                // IllegalArgumentException otherwise.
                final DateMode mode = DateMode.valueOf(value);
                final Calendar cal = Calendar.getInstance();
                // The picker opens on the last selected date, or on today before any selection.
                if (selectedDate != null) {
                    cal.setTime(selectedDate);
                }
                // The date-set listener is empty; the date is read in the Select button handler
                // below instead.
                final DatePickerDialog datePickerDialog = new DatePickerDialog(OutstandingBookingsActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                if (mode == DateMode.BOOKING_DATE) {
                    // Booking dates cannot be later than now, while departure dates have no upper
                    // limit.
                    datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTime().getTime());
                }
                datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Select", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            final int year = datePickerDialog.getDatePicker().getYear();
                            final int month = datePickerDialog.getDatePicker().getMonth();
                            final int dayOfMonth = datePickerDialog.getDatePicker().getDayOfMonth();
                            // Calendar and DatePicker both number months from 0, so the values
                            // carry over unchanged. The time of day in cal is kept, but only the
                            // date is formatted for the API.
                            cal.set(year, month, dayOfMonth);

                            selectedDate = cal.getTime();
                            dateMode = mode;

                            // selectedDate and dateMode are saved first, so the next dialog opens
                            // on this date.
                            loadBookingsByDate(dateMode, selectedDate);
                        }
                    }
                });

                datePickerDialog.show();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Shares the loaded bookings as an Excel attachment through ACTION_SEND, with the app name and
     * the current info line as the subject.
     */
    private void exportBookings() {
        List<Object> items = adapter.getItems();
        List<BookingInfoRep> bookings = new ArrayList<>();
        // The adapter also holds progress and load-more rows; only bookings are exported, and only
        // from pages loaded so far.
        for (Object item : items) {
            if (item instanceof BookingInfoRep) {
                bookings.add((BookingInfoRep) item);
            }
        }
        TextView infoMessageTextView = (TextView) findViewById(R.id.infoMessageTextView);
        // For example, the app name, " - ", then a line such as "23 Outstanding | Booking Date By"
        // and the short date.
        String subject = getResources().getString(R.string.app_name) + " - " + infoMessageTextView.getText().toString();
        try {
            File bookingsFile = BookingExcelExporter.exportBookings(bookings, "data-export.xls");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/vnd.ms-excel");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(bookingsFile));
            startActivity(intent);

        } catch (IOException e) {
            // An export failure shows a toast and leaves the screen unchanged.
            Toast.makeText(this, "Error Occurred", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_outstanding_bookings);

        MainApplication application = (MainApplication) getApplication();

        // On connection it warms up the browser and opens a session; on disconnect it only clears
        // the client reference.
        customTabsConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name,
                                                     CustomTabsClient client) {
                customTabsClient = client;
                customTabsClient.warmup(0L);
                customTabsSession = customTabsClient.newSession(null);
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                customTabsClient = null;
            }
        };


        // Bound here and unbound in onDestroy with the same connection object.
        CustomTabsClient.bindCustomTabsService(this, "com.android.chrome", customTabsConnection);

        // Starts empty; loadBookingsByDate at the end of onCreate adds the progress row and then
        // the first page.
        adapter = new BookingInfoAdapter(application, this, new ArrayList<Object>());
        RecyclerView bookingListView = (RecyclerView) findViewById(R.id.myBookingListView);

        bookingListView.setAdapter(adapter);
        bookingListView.setLayoutManager(new LinearLayoutManager(this));
        adapter.setOnItemClickListener(new BookingInfoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The kind of row decides the action: a booking opens its details, and a load-more
                // row shows progress and fetches the next page.
                Object o = adapter.getItems().get(position);
                if (o instanceof BookingInfoRep) {
                    BookingInfoRep bookingInfoRep = (BookingInfoRep) o;
                    MainApplication application = (MainApplication) getApplication();
                    // The booking object reaches the details screen through the application; the
                    // intent carries only its id.
                    application.setBookingInfo(bookingInfoRep);
                    Intent intent = new Intent(OutstandingBookingsActivity.this, BookingDetailsActivity.class);
                    intent.putExtra("BOOKING_ID", bookingInfoRep.id);
                    startActivity(intent);
                } else if (o instanceof BookingInfoAdapter.LoadMoreItem) {
                    adapter.addProgressItem();
                    loadBookings();
                }
            }
        });

        TextView infoMessageTextView = (TextView) findViewById(R.id.infoMessageTextView);
        // The info line doubles as the filter button.
        infoMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        // The initial search uses booking date mode with today's date.
        loadBookingsByDate(DateMode.BOOKING_DATE, Calendar.getInstance().getTime());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_common_export, menu);
        return true;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Releases the binding made in onCreate.
        unbindService(customTabsConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_export) {
            exportBookings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
