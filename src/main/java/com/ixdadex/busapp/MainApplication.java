/*
 * Holds process-wide state that the activities share. The three REST clients are built once in
 * onCreate, and the session token is kept only in memory. Objects handed between screens (operator
 * config, bookable option, booking info and list, invoice) pass through plain setters and getters.
 * Everything else lives in one private SharedPreferences file: direct-sales token and email,
 * device label, installation id, last login, auto-sign-in flag, font flag and the chosen locale.
 * The saved locale is applied before the clients are built and again on each setLocale, and the
 * display-text and region checks read that same saved locale.
 */
package com.ixdadex.busapp;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.Request;

import com.ixdadex.busapp.data.OperatorConfig;
import com.ixdadex.busapp.data.SavedLogin;
import com.ixdadex.busapp.display.ZawgyiConverter;
import com.ixdadex.busapp.rest.BusApi;
import com.ixdadex.busapp.rest.BusApiFactory;
import com.ixdadex.busapp.rest.models.BookableOptionRep;
import com.ixdadex.busapp.rest.models.BookingInfoListRep;
import com.ixdadex.busapp.rest.models.BookingInfoRep;
import com.ixdadex.busapp.rest.models.InvoiceRep;
import com.ixdadex.busapp.rest.services.BookingApi;
import com.ixdadex.busapp.rest.services.BookingApiFactory;
import com.ixdadex.busapp.rest.services.TokenApi;
import com.ixdadex.busapp.rest.services.TokenApiFactory;
import com.ixdadex.busapp.yeaunglan.R;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringEscapeUtils;

public class MainApplication extends Application {

    /**
     * Callback fired by setLocale after the new locale has been applied and saved. Only one
     * listener is held, so registering one replaces the previous one.
     */
    public interface LocaleChangeListener {
        void onLocaleChanged(Locale newLocale);
    }

    private BookingApi bookingApi;
    private BusApi wrapperApi;
    private TokenApi paymentApi;
    private OperatorConfig operatorConfig;
    private BookableOptionRep bookableOption;
    private BookingInfoRep bookingInfo;
    private BookingInfoListRep bookingInfoList;
    private InvoiceRep invoice;
    /**
     * Lost when the process ends, unlike the direct-sales token kept in preferences; LoginActivity
     * gets a new one by re-authenticating with the saved login.
     */
    private String authToken;
    private LocaleChangeListener localeListener;

    @Override
    public void onCreate() {
        super.onCreate();

        // Applied first so that resources read below, and every screen created afterwards, use the
        // saved locale, or the default when none is saved.
        applyLocale(getLocale());

        // The operator id is read once and captured by the interceptor, so every request in this
        // process sends the same value.
        final String operatorId = getOperatorId();
        // Shared by the booking and token clients. hasAuthToken is checked on each request, so a
        // token set after login is sent without rebuilding the clients, and clearAuthToken stops
        // it being sent.
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder builder = original.newBuilder();
                builder.addHeader("operatorid", operatorId);
                if (hasAuthToken()) {
                    builder.addHeader("access-token", getAuthToken());
                }
                return chain.proceed(builder.build());
            }
        };
        bookingApi = BookingApiFactory.createBookingApi(getServiceEndPoint(), interceptor);
        paymentApi = TokenApiFactory.createTokenApi(getPaymentEndPoint(), interceptor);
        // The wrapper client is built by a different factory from the operator wrapper end point
        // and is not given this interceptor here.
        wrapperApi = BusApiFactory.createBusApi(getString(R.string.operator_wrapper_api_end_point), this);
    }

    public BookingApi getBookingApi() {
        return bookingApi;
    }

    public BusApi getWrapperApi() {
        return wrapperApi;
    }

    public TokenApi getPaymentApi() {
        return paymentApi;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public void setDirectSalesAuthToken(String s) {
        SharedPreferences prefs = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        prefs.edit().putString("PREF_DIRECT_SALES_AUTH_TOKEN", s).apply();
    }

    public void clearAuthToken() {
        this.authToken = null;
    }

    public void clearDirectSalesAuthToken() {
        SharedPreferences prefs = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        // Putting null removes the key, so hasDirectSalesAuthToken returns false afterwards.
        // commit() writes before returning.
        prefs.edit().putString("PREF_DIRECT_SALES_AUTH_TOKEN", null).commit();
    }

    public boolean hasAuthToken() {
        return authToken != null;
    }

    /**
     * Tests key presence only, so any stored value, including an empty string, counts as having a
     * token.
     */
    public boolean hasDirectSalesAuthToken() {
        SharedPreferences preferences = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        return preferences.contains("PREF_DIRECT_SALES_AUTH_TOKEN");
    }

    public void setDirectSalesUserEmail(String s) {
        SharedPreferences prefs = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        prefs.edit().putString("PREF_DIRECT_SALES_USER_EMAIL", s).apply();
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getDirectSalesAuthToken() {
        SharedPreferences prefs = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        return prefs.getString("PREF_DIRECT_SALES_AUTH_TOKEN", null);
    }

    public String getDirectSalesUserEmail() {
        SharedPreferences prefs = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        return prefs.getString("PREF_DIRECT_SALES_USER_EMAIL", null);
    }

    public OperatorConfig getOperatorConfig() {
        return operatorConfig;
    }

    public void setOperatorConfig(OperatorConfig operatorConfig) {
        this.operatorConfig = operatorConfig;
    }

    public BookableOptionRep getBookableOption() {
        return bookableOption;
    }

    public void setBookableOption(BookableOptionRep bookableOption) {
        this.bookableOption = bookableOption;
    }

    public BookingInfoRep getBookingInfo() {
        return bookingInfo;
    }

    public void setBookingInfoList(BookingInfoListRep bookingInfoList) {
        this.bookingInfoList = bookingInfoList;
    }

    public BookingInfoListRep getBookingInfoList() {
        return bookingInfoList;
    }

    public void setBookingInfo(BookingInfoRep bookingInfo) {
        this.bookingInfo = bookingInfo;
    }

    public InvoiceRep getInvoice() {
        return invoice;
    }

    public void setInvoice(InvoiceRep invoiceRep) {
        this.invoice = invoiceRep;
    }

    public boolean hasDeviceLabel() {
        SharedPreferences prefs = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        return prefs.contains("PREF_DEVICE_LABEL");
    }

    /**
     * Returns an empty string when no label is stored; use hasDeviceLabel to tell an unset label
     * from an empty one.
     */
    public String getDeviceLabel() {
        SharedPreferences prefs = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        return prefs.getString("PREF_DEVICE_LABEL", "");
    }

    public void setDeviceLabel(String deviceLabel) {
        SharedPreferences.Editor editor = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE).edit();
        editor.putString("PREF_DEVICE_LABEL", deviceLabel).commit();
    }

    /**
     * The id is generated on the first call and persisted, so later calls return the same value
     * until the app's data is cleared.
     */
    public String getOrCreateInstallationId() {
        SharedPreferences preferences = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        String installationId = null;
        if (preferences.contains("PREF_KEY_APP_INSTALLATION_ID")) {
            installationId = preferences.getString("PREF_KEY_APP_INSTALLATION_ID", "");
        } else {
            installationId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("PREF_KEY_APP_INSTALLATION_ID", installationId).commit();
        }
        return installationId;
    }

    /**
     * All four fields are written in one commit; a null field removes its key instead of storing a
     * value.
     */
    public void saveLastLoggedInUser(SavedLogin savedLogin) {
        SharedPreferences preferences = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        preferences.edit().putString("PREF_KEY_LAST_LOGGED_IN_USER_ID", savedLogin.getUserId())
                .putString("PREF_KEY_LAST_LOGGED_IN_USER_NAME", savedLogin.getUserName())
                .putString("PREF_KEY_LAST_LOGGED_IN_USER_PASSWORD", savedLogin.getPassword())
                .putString("PREF_KEY_LAST_LOGGED_IN_USER_LOCATION_ID", savedLogin.getLocationId())
                .commit();
    }

    /**
     * Putting null removes each key, so getLastLoggedInUser returns null afterwards.
     */
    public void clearLastLoggedInUser() {
        SharedPreferences preferences = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        preferences.edit().putString("PREF_KEY_LAST_LOGGED_IN_USER_ID", null)
                .putString("PREF_KEY_LAST_LOGGED_IN_USER_NAME", null)
                .putString("PREF_KEY_LAST_LOGGED_IN_USER_PASSWORD", null)
                .putString("PREF_KEY_LAST_LOGGED_IN_USER_LOCATION_ID", null)
                .commit();
    }

    /**
     * Only the user id decides whether a login is returned. If the id is present, the other three
     * fields may still be null.
     */
    public SavedLogin getLastLoggedInUser() {
        SavedLogin savedLogin = null;
        SharedPreferences preferences = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        String savedUserId = preferences.getString("PREF_KEY_LAST_LOGGED_IN_USER_ID", null);
        if (savedUserId != null) {
            String savedName = preferences.getString("PREF_KEY_LAST_LOGGED_IN_USER_NAME", null);
            String savedPassword = preferences.getString("PREF_KEY_LAST_LOGGED_IN_USER_PASSWORD", null);
            String savedLocationId = preferences.getString("PREF_KEY_LAST_LOGGED_IN_USER_LOCATION_ID", null);
            savedLogin = new SavedLogin(savedUserId, savedName, savedPassword, savedLocationId);
        }
        return savedLogin;
    }

    /**
     * Defaults to false when the flag has never been saved.
     */
    public boolean isAutoSignIn() {
        SharedPreferences prefs = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        return prefs.getBoolean("PREF_KEY_AUTO_SIGN_IN", false);
    }

    public void setAutoSignIn(boolean autoSignIn) {
        SharedPreferences prefs = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        prefs.edit().putBoolean("PREF_KEY_AUTO_SIGN_IN", autoSignIn).commit();
    }

    public String getOperatorId() {
        return this.getResources().getString(R.string.operator_id);
    }

    public String getServiceEndPoint() {
        return this.getResources().getString(R.string.service_end_point);
    }

    public String getPaymentEndPoint() {
        return this.getResources().getString(R.string.payment_end_point);
    }

    /**
     * True when the saved locale's country is "MM" or "ZA". For example, my_MM gives true, while a
     * language-only locale such as "my" has an empty country and gives false.
     */
    public boolean isMyanmarRegion() {
        boolean isMyanmarLocale = false;
        Locale currentLocale = getLocale();
        if (currentLocale.getCountry() != null) {
            String country = currentLocale.getCountry();
            if ("MM".equals(country) || "ZA".equals(country)) {
                isMyanmarLocale = true;
            }
        }
        return isMyanmarLocale;
    }

    /**
     * Narrower than isMyanmarRegion: only the "ZA" country counts, and that check also gates the
     * text conversion in toDisplayText.
     */
    public boolean isZawgyiLocale() {
        Locale currentLocale = getLocale();
        if (currentLocale.getCountry() != null) {
            String country = currentLocale.getCountry();
            return "ZA".equals(country);
        } else {
            return false;
        }
    }

    /**
     * Built from two stored strings. With both present the country is used; with only the language
     * stored it is dropped; with no language the Myanmar default applies whatever the country
     * holds.
     */
    public Locale getLocale() {
        SharedPreferences prefs = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        String language = prefs.getString("PREF_KEY_LOCALE_LANGUAGE", null);
        String country = prefs.getString("PREF_KEY_LOCALE_COUNTRY", null);

        Locale locale;
        if (language != null && country != null) {
            locale = new Locale(language, country);
        } else if (language != null) {
            locale = new Locale(language);
        } else {
            // Default Myanmar(Burmese) locale
            locale = new Locale("my", "MM");
        }
        return locale;
    }

    /**
     * HTML entities are always unescaped, so "&amp;" becomes "&" in any locale. The Zawgyi
     * conversion runs only afterwards and only for the "ZA" locale.
     */
    public String toDisplayText(String string) {
        String unescapedString = StringEscapeUtils.unescapeHtml4(string);
        String processedString = unescapedString;
        if (isZawgyiLocale()) {
            processedString = ZawgyiConverter.convert(unescapedString);
        }
        return processedString;
    }

    public boolean isUseSystemZawgyiFont() {
        SharedPreferences prefs = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        return prefs.getBoolean("PREF_KEY_USE_SYSTEM_ZAWGYI_FONT", false);
    }

    public void setUseSystemZawgyiFont(boolean useSystemZawgyiFont) {
        SharedPreferences prefs = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        prefs.edit().putBoolean("PREF_KEY_USE_SYSTEM_ZAWGYI_FONT", useSystemZawgyiFont).commit();
    }

    /**
     * The order is apply, then persist, then notify, so the listener sees resources already
     * updated and a saved locale that getLocale will return.
     */
    public void setLocale(Locale locale) {
        applyLocale(locale);
        String language = locale.getLanguage();
        String country = null;
        // getCountry returns an empty string rather than null for a language-only locale, so "" is
        // stored and getLocale rebuilds it as Locale(language, "").
        if (locale.getCountry() != null) {
            country = locale.getCountry();
        }
        SharedPreferences prefs = getSharedPreferences("com.ixdadex.busapp", MODE_PRIVATE);
        prefs.edit().putString("PREF_KEY_LOCALE_LANGUAGE", language).putString("PREF_KEY_LOCALE_COUNTRY", country).commit();
        if (localeListener != null) {
            localeListener.onLocaleChanged(locale);
        }
    }

    public void setLocaleListener(LocaleChangeListener listener) {
        this.localeListener = listener;
    }

    /**
     * Sets the JVM default locale used by formatting, and updates the base context's resources so
     * that later getString calls resolve for the new locale.
     */
    private void applyLocale(Locale locale) {
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
}
