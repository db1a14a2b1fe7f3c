/*
 * Checks that leaving the serial-entry register screen, by the back key or by the action bar's
 * home item, starts UnKnownStationActivity and finishes the register screen. Each test gets a
 * fresh register screen with carol signed in, built in setUp and torn down before standIn stops.
 */
package net.dalritec.circular.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.dalritec.circular.StandInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class UnknownStationRegisterActivityTest {
    private StandIn standIn;
    private ActivityController<UnknownStationRegisterActivity> controller;

    @Before
    public void setUp() throws Exception {
        standIn = StandInApp.start("carol", "tok-carol");
        controller = Robolectric.buildActivity(UnknownStationRegisterActivity.class).setup();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        standIn.stop();
    }

    private void assertBackOnTheUnknownStationScreen() {
        // Only the next started activity is read, so it must be the first one the register screen
        // started since setup.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UnKnownStationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void backGoesToTheUnknownStationScreen() {
        controller.get().onBackPressed();
        assertBackOnTheUnknownStationScreen();
    }

    @Test
    public void homeGoesToTheUnknownStationScreen() {
        // android.R.id.home is the id that the action bar's up arrow sends as a menu item.
        shadowOf(controller.get()).clickMenuItem(android.R.id.home);
        assertBackOnTheUnknownStationScreen();
    }
}
