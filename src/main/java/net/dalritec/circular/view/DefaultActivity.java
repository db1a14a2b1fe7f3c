package net.dalritec.circular.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.lifecycle.Lifecycle;

import com.google.protobuf.MessageLite;

import net.dalritec.Circular2.StationListResponse;
import net.dalritec.circular.CustomApplication;
import net.dalritec.circular.R;
import net.dalritec.circular.tabbar.FragmentStation;
import net.dalritec.circular.util.BackPressCloseHandler;
import net.dalritec.circular.util.MainCallbackAppCompatActivity;

/**
 * The launcher: once the server session attaches, or when created on an attached one, it asks for
 * the station list, then shows the chosen station in FragmentStation, or UnKnownStationActivity
 * when the user has none.
 */
public class DefaultActivity extends MainCallbackAppCompatActivity {
    private BackPressCloseHandler mBackPressCloseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default);
        mBackPressCloseHandler = new BackPressCloseHandler(this);
        // A session that is already attached sends no onAttached (e.g. after a logout), so the
        // list is asked for here; a request sent before the session attaches is dropped.
        if (((CustomApplication) getApplication()).mServerSession != null)
            ((CustomApplication) getApplication()).refreshStationList();
    }

    @Override
    public void onAttached() {
        super.onAttached();
        ((CustomApplication) getApplication()).refreshStationList();
    }

    /**
     * Runs on the network thread before CustomApplication picks the current station, so the
     * screen is changed on the UI thread once the handler has set it.
     */
    @Override
    public void onStationListResponse(MessageLite ml) {
        // The count is read here on the network thread; only the boolean crosses to the UI thread.
        boolean hasStation = ((StationListResponse) ml).getStationListCount() > 0;
        runOnUiThread(() -> showStations(hasStation));
    }

    private void showStations(boolean hasStation) {
        if (!hasStation) {
            // SINGLE_TOP keeps a repeated empty list from stacking another no-station screen on
            // top of itself.
            startActivity(new Intent(this, UnKnownStationActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            return;
        }
        // CustomApplication sets the station after this callback. Until it does, the check is
        // posted again to the next main-loop pass, so the fragment never starts without a station.
        if (((CustomApplication) getApplication()).getCircularStation() == null) {
            getWindow().getDecorView().post(() -> showStations(true));
            return;
        }
        // A list with stations that arrives while another screen is in front (e.g. "check again"
        // on the no-station screen) brings this screen forward and closes the ones above it.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
            startActivity(new Intent(this, DefaultActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Only the first list with stations adds the fragment; later lists keep the existing one.
        // commitAllowingStateLoss does not throw when this runs after onSaveInstanceState, e.g.
        // while another screen is in front.
        if (getSupportFragmentManager().findFragmentById(R.id.stationContainer) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.stationContainer, new FragmentStation())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The date-overlay item is handled here; every other item goes on to FragmentStation, which
     * opens the station picker.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_date_setting) {
            startActivity(new Intent(this, SettingVideoOutputDateActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the handler rather than closing the activity at once.
        mBackPressCloseHandler.onBackPressed();
    }
}
