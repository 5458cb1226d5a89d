/*
 * Tests the SMS command screen after signing in as ACME. open() waits until the plate and command
 * spinners each hold three entries, and choosing a plate reloads the commands for that vehicle.
 * The send button texts the chosen command to the vehicle's chip number, but only once SEND_SMS is
 * granted. sent() reads the last message Robolectric's SmsManager shadow recorded and is null when
 * nothing was sent.
 */
package com.weltavan.admin.losgemelos2019;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.SmsManager;
import android.widget.Spinner;

import com.example.admin.gpsrojasperu.R;
import com.weltavan.admin.ServerTestSupport;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsActivityTest extends ServerTestSupport {
    private SmsActivity activity;
    private Spinner plates;
    private Spinner commands;

    @Before
    public void signIn() {
        signedIn("ACME");
    }

    private void open() {
        activity = Robolectric.setupActivity(SmsActivity.class);
        plates = activity.findViewById(R.id.plates);
        commands = activity.findViewById(R.id.commands);
        assertTrue(idleUntil(() -> plates.getCount() == 3 && commands.getCount() == 3));
    }

    private ShadowSmsManager.TextSmsParams sent() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void sendsTheChosenCommandToTheVehiclesChip() {
        // Granted before open() so the activity finds the permission already held when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        open();
        assertEquals("ABC123", plates.getSelectedItem());
        plates.setSelection(1);
        // The second plate's tracker has two commands, so the wait is for the list to shrink from
        // three.
        assertTrue(idleUntil(() -> commands.getCount() == 2));
        assertEquals("WHERE#", commands.getItemAtPosition(0));
        commands.setSelection(1);
        activity.findViewById(R.id.btn_send).performClick();
        // The message goes to the chip number of the selected vehicle, with the command text
        // unchanged.
        assertEquals("999333444", sent().getDestinationAddress());
        assertEquals("RELAY,1#", sent().getText());
        assertEquals("Message sent to 999333444", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksForThePermissionAndSendsNothingWithoutIt() {
        open();
        // Without the grant, opening the screen requests SEND_SMS, and a tap on send only shows a
        // toast.
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.findViewById(R.id.btn_send).performClick();
        assertNull(sent());
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedRequestOrNoVehiclesLetGoOfTheScreen() throws IOException {
        open();
        // The server is cut after open() so that the first load succeeds and only the reload for
        // the new plate fails.
        cutOffServer();
        plates.setSelection(1);
        assertTrue(idleUntil(() -> "No Server Response".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(dialogShown());

        reconnectServer();
        // A company with no vehicles must also end with no dialog left shown.
        signedIn("NOBODY");
        Robolectric.setupActivity(SmsActivity.class);
        assertTrue(idleUntil(() -> !dialogShown()));
    }

    @Test
    public void aTypeWithoutCommandsSaysSo() {
        open();
        // The third plate's tracker type has no commands, so a toast appears and the command
        // spinner empties.
        plates.setSelection(2);
        assertTrue(idleUntil(() -> "No commands found".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, commands.getCount());
    }
}
