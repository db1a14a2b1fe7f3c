/*
 * Drives the station-sharing screen end to end. open signs in as alice, launches the start screen,
 * opens the station's info screen and from it the sharing screen, and tearDown closes the three
 * screens in reverse order before stopping standIn. Each test types into the id field, checks the
 * suggestion list and the alert that btnSuccess brings, and the first also reads the shared
 * station back from standIn's state.
 */
package net.dalritec.circular.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
public class StationSharingActivityTest {
    private StandIn standIn;
    private ActivityController<DefaultActivity> home;
    private ActivityController<StationInfoActivity> info;
    private ActivityController<StationSharingActivity> sharing;

    @After
    public void tearDown() {
        sharing.pause().stop().destroy();
        info.destroy();
        home.destroy();
        // Stopped last, after every screen that talks to it has been destroyed.
        standIn.stop();
    }

    /** Starts the app as alice and opens the sharing screen from the station's info screen. */
    private StationSharingActivity open() throws Exception {
        standIn = StandInApp.start("alice", "tok-alice");
        home = StandInApp.launch();
        info = StandInApp.openInfo(home);
        sharing = StandInApp.open(info, R.id.rlSharing, StationSharingActivity.class);
        return sharing.get();
    }

    @Test
    public void typingAnIdListsTheMatchingUsersAndThePickedOneGetsTheStation() throws Exception {
        StationSharingActivity screen = open();
        ListView list = StandInApp.searchUsers(screen, R.id.etId, "car");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("carol", StandInApp.row(list, 0, R.id.tvEmail));
        assertEquals("Carol", StandInApp.row(list, 0, R.id.tvName));

        // Picking the row copies its id into etId and hides the list; the alert below then shares
        // with that id.
        shadowOf(list).performItemClick(0);
        assertEquals("carol", ((EditText) screen.findViewById(R.id.etId)).getText().toString());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("The station was shared.", StandInApp.alertAfter(screen, R.id.btnSuccess));
        // Held while reading, matching the lock these tests take wherever they touch
        // standIn.state.
        synchronized (standIn.state) {
            assertTrue(standIn.state.station("CS-1001").sharedWith.contains("carol"));
        }
    }

    @Test
    public void anUnknownOrAlreadySharingUserGetsItsAlert() throws Exception {
        StationSharingActivity screen = open();
        ListView list = StandInApp.searchUsers(screen, R.id.etId, "zed");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("zed is not a member", StandInApp.row(list, 0, R.id.tvName));
        // An unknown id still yields one row, with the message in the name field and an empty
        // email.
        assertEquals("", StandInApp.row(list, 0, R.id.tvEmail));
        assertEquals("This user does not exist.", StandInApp.alertAfter(screen, R.id.btnSuccess));

        ((EditText) screen.findViewById(R.id.etId)).setText("bob");
        assertEquals("This user already shares the station.", StandInApp.alertAfter(screen, R.id.btnSuccess));
    }
}
