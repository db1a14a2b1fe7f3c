package net.dalritec.circular.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

    /** Types the text and waits out the pause after which the screen searches. */
    private static ListView type(StationSharingActivity screen, String text) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.etId)).setText(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView list = screen.findViewById(R.id.list);
        StandInApp.waitFor(() -> list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String share(StationSharingActivity screen) throws InterruptedException {
        ShadowAlertDialog.reset();
        screen.findViewById(R.id.btnSuccess).performClick();
        StandInApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void typingAnIdListsTheMatchingUsersAndThePickedOneGetsTheStation() throws Exception {
        StationSharingActivity screen = open();
        ListView list = type(screen, "car");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("carol", row(list, 0, R.id.tvEmail));
        assertEquals("Carol", row(list, 0, R.id.tvName));

        shadowOf(list).performItemClick(0);
        assertEquals("carol", ((EditText) screen.findViewById(R.id.etId)).getText().toString());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("The station was shared.", share(screen));
        synchronized (standIn.state) {
            assertTrue(standIn.state.station("CS-1001").sharedWith.contains("carol"));
        }
    }

    @Test
    public void anUnknownOrAlreadySharingUserGetsItsAlert() throws Exception {
        StationSharingActivity screen = open();
        ListView list = type(screen, "zed");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("zed is not a member", row(list, 0, R.id.tvName));
        assertEquals("", row(list, 0, R.id.tvEmail));
        assertEquals("This user does not exist.", share(screen));

        ((EditText) screen.findViewById(R.id.etId)).setText("bob");
        assertEquals("This user already shares the station.", share(screen));
    }
}
