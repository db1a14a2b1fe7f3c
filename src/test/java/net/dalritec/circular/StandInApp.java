package net.dalritec.circular;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.StandIn;

/** Test helper: the stand-in servers, a signed-in user, and waiting on the main looper. */
public final class StandInApp {
    private StandInApp() {
    }

    /** Starts the stand-in and points the app at it; the user is signed in as a signed-in install is. */
    public static StandIn start(String userId, String token) throws Exception {
        StandIn standIn = StandIn.start("stubs/standin.json");
        standIn.pointAppAtThis();
        CustomApplication app = (CustomApplication) RuntimeEnvironment.getApplication();
        app.getPref().edit().putString("token", token).putString("id", userId).commit();
        app.setToken(token);
        app.setId(userId);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + userId);
        return standIn;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
