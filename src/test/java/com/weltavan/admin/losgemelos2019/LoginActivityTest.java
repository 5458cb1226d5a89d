/*
 * Checks the login screen against the test server from ServerTestSupport. Right credentials store
 * login and company in MyPref and open home, and a stored sign-in skips the form. Empty fields set
 * errors without any request, a wrong password shows a toast and stays, and a cut server shows its
 * own toast. Each signIn call builds a new activity, fills both fields and taps the button,
 * returning before any response, so callers wait with idleUntil.
 */
package com.weltavan.admin.losgemelos2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.example.admin.gpsrojasperu.R;
import com.weltavan.admin.ServerTestSupport;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTestSupport {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    }

    private LoginActivity signIn(String user, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.username_edt)).setText(user);
        ((EditText) activity.findViewById(R.id.password_edt)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    @Test
    public void signInStoresTheCompanyAndOpensHome() {
        LoginActivity activity = signIn("demo", "demo123");
        // The activity finishes only after the server's answer is handled, so the wait must come
        // before the intent and preference checks.
        assertTrue(idleUntil(() -> activity.isFinishing()));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getBoolean("login", false));
        // The company stored comes from the server's answer for this user, not from the form.
        assertEquals("ACME", prefs().getString("empresa", null));
    }

    @Test
    public void aStoredSignInOpensHomeAtOnce() {
        signedIn("ACME");
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsShowErrorsAndSendNothing() {
        int before = server.requests().size();
        LoginActivity activity = signIn("", "");
        // Idles for about 500 ms of wall time so that a request, had one been sent, would reach
        // the server before the count is compared.
        long later = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > later);
        assertEquals("Please enter username", ((EditText) activity.findViewById(R.id.username_edt)).getError());
        assertEquals("Please enter password", ((EditText) activity.findViewById(R.id.password_edt)).getError());
        assertEquals(before, server.requests().size());

        // With a username present, only the password field keeps its error and still no request
        // goes out.
        activity = signIn("demo", "");
        assertNull(((EditText) activity.findViewById(R.id.username_edt)).getError());
        assertEquals("Please enter password", ((EditText) activity.findViewById(R.id.password_edt)).getError());
        assertEquals(before, server.requests().size());
    }

    @Test
    public void aWrongPasswordStaysOnLogin() {
        LoginActivity activity = signIn("demo", "wrong");
        assertTrue(idleUntil(() -> "Could not sign in".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(activity.isFinishing());
        // A failed sign-in leaves the login flag unset.
        assertFalse(prefs().getBoolean("login", false));
    }

    @Test
    public void noServerSaysSo() throws IOException {
        cutOffServer();
        LoginActivity activity = signIn("demo", "demo123");
        assertTrue(idleUntil(() -> "No Server Response".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(activity.isFinishing());
    }
}
