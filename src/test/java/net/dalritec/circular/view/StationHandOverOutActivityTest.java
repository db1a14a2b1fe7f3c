/*
 * Checks the screen that hands alice's station to another user. Typing part of an id lists
 * matching users, and picking one fills the field and transfers the station. An unknown id or the
 * current owner only raises an alert. open sets the StandIn and the three controllers that
 * tearDown closes, top screen first.
 */
package net.dalritec.circular.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import net.dalritec.circular.R;
import net.dalritec.circular.StandInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class StationHandOverOutActivityTest {
    private StandIn standIn;
    private ActivityController<DefaultActivity> home;
    private ActivityController<StationInfoActivity> info;
    private ActivityController<StationHandOverOutActivity> transfer;

    @After
    public void tearDown() {
        transfer.pause().stop().destroy();
        info.destroy();
        home.destroy();
        standIn.stop();
    }

    /** Starts the app as alice and opens the transfer screen from the station's info screen. */
    private StationHandOverOutActivity open() throws Exception {
        standIn = StandInApp.start("alice", "tok-alice");
        home = StandInApp.launch();
        info = StandInApp.openInfo(home);
        transfer = StandInApp.open(info, R.id.rlTransfer, StationHandOverOutActivity.class);
        return transfer.get();
    }

    @Test
    public void typingAnIdListsTheMatchingUsersAndThePickedOneBecomesTheOwner() throws Exception {
        StationHandOverOutActivity screen = open();
        ListView list = StandInApp.searchUsers(screen, R.id.etStationName, "o");
        // Of alice, bob and carol, only bob and carol contain "o", and they are listed in that
        // order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("bob", StandInApp.row(list, 0, R.id.tvEmail));
        assertEquals("carol", StandInApp.row(list, 1, R.id.tvEmail));
        assertEquals("Carol", StandInApp.row(list, 1, R.id.tvName));

        // Picking a row copies its id into the field and hides the list.
        shadowOf(list).performItemClick(1);
        assertEquals("carol", ((EditText) screen.findViewById(R.id.etStationName)).getText().toString());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("The station was transferred.", StandInApp.alertAfter(screen, R.id.btnSuccess));
        // The StandIn's state is read under its lock to confirm the new owner.
        synchronized (standIn.state) {
            assertEquals("carol", standIn.state.station("CS-1001").owner);
        }
    }

    @Test
    public void anUnknownUserOrTheOwnerGetsAnAlert() throws Exception {
        StationHandOverOutActivity screen = open();
        ((EditText) screen.findViewById(R.id.etStationName)).setText("zed");
        assertEquals("This user does not exist.", StandInApp.alertAfter(screen, R.id.btnSuccess));
        ((EditText) screen.findViewById(R.id.etStationName)).setText("alice");
        // Naming the current owner is refused with the general alert and leaves the owner
        // unchanged.
        assertEquals("Please check the information and try again.", StandInApp.alertAfter(screen, R.id.btnSuccess));
        synchronized (standIn.state) {
            assertEquals("alice", standIn.state.station("CS-1001").owner);
        }
    }
}
