/*
 * Runs DefaultActivity under Robolectric against a StandIn started for one user, and checks where
 * it lands. Alice's screen names her first station, while carol has no stations and is sent on to
 * UnKnownStationActivity. Each test sets both fields, and tearDown closes them with the activity
 * first.
 */
package net.dalritec.circular.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.dalritec.circular.R;
import net.dalritec.circular.StandInApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DefaultActivityTest {
    private StandIn standIn;
    private ActivityController<DefaultActivity> controller;

    @After
    public void tearDown() {
        // Takes the activity through pause, stop and destroy before the StandIn stops.
        controller.pause().stop().destroy();
        standIn.stop();
    }

    @Test
    public void startShowsTheUsersFirstStation() throws Exception {
        standIn = StandInApp.start("alice", "tok-alice");
        controller = StandInApp.launch();
        assertEquals("Hillside", StandInApp.text(controller.get(), R.id.tvStationName));
    }

    @Test
    public void aUserWithoutStationsGetsTheUnknownStationScreen() throws Exception {
        standIn = StandInApp.start("carol", "tok-carol");
        controller = Robolectric.buildActivity(DefaultActivity.class).setup();
        DefaultActivity activity = controller.get();
        // Polls until a started activity is recorded; peek leaves it queued so the next line can
        // take it.
        StandInApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UnKnownStationActivity.class.getName(), next.getComponent().getClassName());
    }
}
