package net.dalritec.circular.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.dalritec.circular.R;
import net.dalritec.circular.StandInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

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

    /** Types the text and waits out the pause after which the screen searches. */
    private static ListView type(StationHandOverOutActivity screen, String text) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.etStationName)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView list = screen.findViewById(R.id.list);
        StandInApp.waitFor(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String transfer(StationHandOverOutActivity screen) throws InterruptedException {
        ShadowAlertDialog.reset();
        screen.findViewById(R.id.btnSuccess).performClick();
        StandInApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void typingAnIdListsTheMatchingUsersAndThePickedOneBecomesTheOwner() throws Exception {
        StationHandOverOutActivity screen = open();
        ListView list = type(screen, "o");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("bob", row(list, 0, R.id.tvEmail));
        assertEquals("carol", row(list, 1, R.id.tvEmail));
        assertEquals("Carol", row(list, 1, R.id.tvName));

        shadowOf(list).performItemClick(1);
        assertEquals("carol", ((EditText) screen.findViewById(R.id.etStationName)).getText().toString());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("The station was transferred.", transfer(screen));
        synchronized (standIn.state) {
            assertEquals("carol", standIn.state.station("CS-1001").owner);
        }
    }

    @Test
    public void anUnknownUserOrTheOwnerGetsAnAlert() throws Exception {
        StationHandOverOutActivity screen = open();
        ((EditText) screen.findViewById(R.id.etStationName)).setText("zed");
        assertEquals("This user does not exist.", transfer(screen));
        ((EditText) screen.findViewById(R.id.etStationName)).setText("alice");
        assertEquals("Please check the information and try again.", transfer(screen));
        synchronized (standIn.state) {
            assertEquals("alice", standIn.state.station("CS-1001").owner);
        }
    }
}
