package com.ixdadex.busapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.ixdadex.busapp.data.SavedLogin;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.stubs.CustomTabsServiceStub;
import com.ixdadex.busapp.stubs.StubServer;
import com.ixdadex.busapp.yeaunglan.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stand-in server: async tasks run inside execute(),
 * the custom-tabs stand-in is bound, and the server starts each test from its seed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String AGENT_ID = "AG1";
    protected static final String AGENT_NAME = "agent1@example.com";
    protected static final String AGENT_PASSWORD = "secret1";

    protected MainApplication app;

    @Before
    public void startApp() {
        StubServer.start();
        // Each test starts from the server's seed data, whatever earlier tests booked.
        StubServer.reset();
        // Async tasks run inside execute(), so their results are posted before the calling step
        // returns. A test may replace this, and stopTasks resets it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (MainApplication) RuntimeEnvironment.getApplication();
        CustomTabsServiceStub.bind(app);
    }

    @After
    public void stopTasks() throws Exception {
        ShadowPausedAsyncTask.reset();
        // FileProvider caches each authority's roots statically, while each test has its own data dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, and a rename in the support library makes getDeclaredField throw
        // here.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The agent's saved login, as a sign-in leaves it; the first call fetches the token. */
    protected void signedIn() {
        app.saveLastLoggedInUser(new SavedLogin(AGENT_ID, AGENT_NAME, AGENT_PASSWORD, "YGN"));
    }

    protected static void idle() {
        // This runs what is queued on the main looper, so dialogs, results and started screens are
        // in place before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The printed or shared image has the size of the details panel laid out for print. */
    protected static void assertLaidOutForPrint(Activity activity, File image) {
        // The image is decoded before the views change, so the file holds what was printed.
        Bitmap printed = BitmapFactory.decodeFile(image.getPath());
        // Print hides these rows and shows the operator name, and idle() lays the panel out again
        // at its print size.
        for (int id : new int[] {R.id.statusMessage, R.id.serviceAmountWrapper, R.id.netAmountWrapper}) {
            activity.findViewById(id).setVisibility(View.GONE);
        }
        activity.findViewById(R.id.operatorName).setVisibility(View.VISIBLE);
        idle();
        View panel = activity.findViewById(R.id.bookingDetailsWrapper);
        // The sizes are compared as one WxH string so a failure shows both.
        assertEquals(panel.getWidth() + "x" + panel.getHeight(), printed.getWidth() + "x" + printed.getHeight());
    }

    /** Details of a Naypyitaw to Mandalay booking on the Yangon-Mandalay bus, shown in English. */
    protected static void assertNaypyitawToMandalayInEnglish(Activity details, BookingInfoRep booking) {
        assertEquals("Naypyitaw", text(details, R.id.bookingSource));
        assertEquals("Mandalay", text(details, R.id.bookingDestination));
        SimpleDateFormat time = new SimpleDateFormat("MMM dd, h:mm a", Locale.ENGLISH);
        // The text has two lines: boarding time at the booked stop, then the bus's departure at
        // its origin.
        assertEquals(time.format(booking.tripRep.scheduleRep.subRouteDepartureDateTime) + " (Naypyitaw)\n"
                + time.format(booking.tripRep.scheduleRep.departureDateTime) + " (Yangon)", text(details, R.id.departureTime));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick() is false when no click listener ran, so a dead control fails here.
        assertTrue(view.performClick());
        idle();
    }

    /** Picks the item with the given label in the open choice dialog. */
    protected static void pick(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        int index = Arrays.asList(items).indexOf(label);
        // The message lists what the dialog offered.
        assertTrue(label + " in " + Arrays.toString(items), index >= 0);
        shadowOf(dialog).clickOnItem(index);
        idle();
    }

    protected static Intent nextStarted(Activity activity) {
        // This takes the next started intent off the queue, and is null when none was started.
        return shadowOf(activity).getNextStartedActivity();
    }
}
