/*
 * Drives the sign-in screen through its two text fields and checks three outcomes. The button
 * stays disabled until both entries are long enough. A correct agent login saves the user,
 * location, auto-sign-in flag and token, then opens the main screen. A wrong password shows an
 * error and saves nothing. Each test builds its screen through typeCredentials, which starts a
 * fresh activity and fills both fields, while the agent constants and app come from AppTestBase.
 */
package com.ixdadex.busapp;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ixdadex.busapp.data.SavedLogin;
import com.ixdadex.busapp.yeaunglan.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTestBase {
    /**
     * Starts a new LoginActivity and types both fields; the first test shows that editing a field
     * afterwards still updates the button state.
     */
    private LoginActivity typeCredentials(String name, String password) {
        LoginActivity activity = start(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.email_edit_text)).setText(name);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
        return activity;
    }

    @Test
    public void signInNeedsMoreThanThreeCharactersEach() {
        // "abc" has three characters, one short of the four the button needs, so it starts
        // disabled despite the seven-character password; adding one character to the name enables
        // it.
        LoginActivity activity = typeCredentials("abc", "secret1");
        assertFalse(activity.findViewById(R.id.sign_in_button).isEnabled());
        ((EditText) activity.findViewById(R.id.email_edit_text)).setText("abcd");
        assertTrue(activity.findViewById(R.id.sign_in_button).isEnabled());
    }

    @Test
    public void signInSavesTheLoginAndOpensTheHomeMenu() {
        LoginActivity activity = typeCredentials(AGENT_NAME, AGENT_PASSWORD);
        // Ticking auto sign-in before signing in is what makes isAutoSignIn true below.
        activity.findViewById(R.id.auto_sign_in).performClick();
        click(activity, R.id.sign_in_button);

        // nextStarted returns the intent the activity launched, and its component names the screen
        // that opens.
        Intent next = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SavedLogin saved = app.getLastLoggedInUser();
        assertEquals(AGENT_ID, saved.getUserId());
        // The saved location comes from the sign-in, YGN for this agent.
        assertEquals("YGN", saved.getLocationId());
        assertTrue(app.isAutoSignIn());
        assertTrue(app.hasAuthToken());
    }

    @Test
    public void wrongPasswordShowsLogInFailed() {
        LoginActivity activity = typeCredentials(AGENT_NAME, "wrong-password");
        click(activity, R.id.sign_in_button);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_message).getVisibility());
        assertEquals("Log-in failed.", text(activity, R.id.error_message));
        // A failed sign-in leaves no saved user behind.
        assertNull(app.getLastLoggedInUser());
    }
}
