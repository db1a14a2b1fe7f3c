/*
 * Checks the software version screen reached from a station's info screen. With a public address
 * it opens, reports the latest version with no update button, and its reboot dialog sends a reboot
 * request carrying the saved token. With an empty address it stays closed behind an alert.
 * openInfo sets the StandIn and the home and info controllers, and tearDown closes whichever
 * screen is on top, then the rest.
 */
package net.dalritec.circular.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import net.dalritec.Circular2;
import net.dalritec.circular.CustomApplication;
import net.dalritec.circular.R;
import net.dalritec.circular.StandInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SoftwareVersionActivityTest {
    private StandIn standIn;
    private ActivityController<DefaultActivity> home;
    private ActivityController<StationInfoActivity> info;
    private ActivityController<SoftwareVersionActivity> version;

    @After
    public void tearDown() {
        // When the version screen opened, the test already paused and stopped info, so only
        // destroy remains for it; otherwise info still needs pause and stop.
        if (version != null) version.pause().stop().destroy();
        else info.pause().stop();
        info.destroy();
        home.destroy();
        standIn.stop();
    }

    /** Starts the app as alice, the station answering with the public IP, and opens its info screen. */
    private StationInfoActivity openInfo(String publicIP) throws Exception {
        standIn = StandInApp.start("alice", "tok-alice");
        // The StandIn's state is changed under its own lock and before launch, so the station
        // details load with this address.
        synchronized (standIn.state) {
            standIn.state.station("CS-1001").publicIP = publicIP;
        }
        home = StandInApp.launch();
        info = StandInApp.openInfo(home);
        StationInfoActivity screen = info.get();
        // Waits until the station's details, serial included, have loaded.
        StandInApp.waitFor(() -> StandInApp.text(screen, R.id.tvSerial).equals("CS-1001"));
        return screen;
    }

    @Test
    public void theVersionScreenSaysItIsLatestAndItsRebootDialogRebootsTheStation() throws Exception {
        StationInfoActivity screen = openInfo("198.51.100.21");
        screen.findViewById(R.id.rlSWVersion).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(SoftwareVersionActivity.class.getName(), intent.getComponent().getClassName());
        // Pause the info screen, start the new one, then stop the old one: the order Android uses
        // when one activity opens another.
        info.pause();
        version = Robolectric.buildActivity(SoftwareVersionActivity.class, intent).setup();
        info.stop();
        SoftwareVersionActivity activity = version.get();
        assertEquals("You are using the latest version.", StandInApp.text(activity, R.id.tvUpdateVersionText));
        assertEquals(View.GONE, activity.findViewById(R.id.btnVersionUpdate).getVisibility());

        activity.showAlertDialog(activity.getString(R.string.textDoYouWantToReboot));
        // Runs the main looper's queued work so the dialog is showing before its button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The request must carry the token stored in the app's preferences, read with an empty
        // default.
        String token = ((CustomApplication) RuntimeEnvironment.getApplication()).getPref().getString("token", "");
        StandInApp.waitFor(() -> {
            // Holds the list's lock while scanning it, so the received requests are read as a
            // whole.
            synchronized (standIn.circular.received) {
                return standIn.circular.received.stream().anyMatch(m -> m instanceof Circular2.StationRebootRequest
                        && ((Circular2.StationRebootRequest) m).getSerial().equals("CS-1001")
                        && ((Circular2.StationRebootRequest) m).getAccessToken().equals(token));
            }
        });
    }

    @Test
    public void withoutTheStationsAddressTheVersionScreenStaysClosed() throws Exception {
        StationInfoActivity screen = openInfo("");
        screen.findViewById(R.id.rlSWVersion).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The station is not connected.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No screen may start when the address is empty.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
