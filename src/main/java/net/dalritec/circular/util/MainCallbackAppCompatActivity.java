/*
 * Base for SCNetAppCompatActivity screens that take protocol messages through the application's
 * mainCallback field. It registers itself in both onCreate and onResume, so it becomes the target
 * as soon as it is created. It also takes the role back when it returns to the foreground after
 * another screen has registered. All handlers are empty defaults for subclasses to override.
 */
package net.dalritec.circular.util;

import android.os.Bundle;

import com.google.protobuf.MessageLite;

import net.dalritec.circular.CustomApplication;
import net.dalritec.scnet_android.SCNetAppCompatActivity;

public class MainCallbackAppCompatActivity extends SCNetAppCompatActivity implements MainCallback {
    CustomApplication mCustomApplication;

    @Override
    protected void onResume() {
        // Re-registers on each return to the foreground, since another screen may have replaced
        // the field while this one was paused.
        super.onResume();
        mCustomApplication = (CustomApplication) getApplication();
        mCustomApplication.mainCallback = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering here as well as in onResume means messages arriving between creation and the
        // first resume already reach this activity.
        super.onCreate(savedInstanceState);
        mCustomApplication = (CustomApplication) getApplication();
        mCustomApplication.mainCallback = this;
    }

    @Override
    public void onPing(MessageLite ml) {

    }

    @Override
    public void onRegistrationViwerResponse(MessageLite ml) {

    }

    @Override
    public void onVideoInitFrame(MessageLite ml) {

    }

    @Override
    public void onVideoFrame(MessageLite ml) {

    }

    @Override
    public void onVideoBroken(MessageLite ml) {

    }

    @Override
    public void onGenData(MessageLite ml) {

    }

    @Override
    public void onBmsData(MessageLite ml) {

    }

    @Override
    public void onStationListResponse(MessageLite ml) {

    }

    @Override
    public void onStreamingStartResponse(MessageLite ml) {

    }

    @Override
    public void onStreamingStopResponse(MessageLite ml) {

    }

    @Override
    public void onStationResponse(MessageLite ml) {

    }

    @Override
    public void onAddStationResponse(MessageLite ml) {

    }

    @Override
    public void onRemoveStationResponse(MessageLite ml) {

    }

    @Override
    public void onRegistrationStationResponse(MessageLite ml) {

    }

    @Override
    public void onShareStationResponse(MessageLite ml) {

    }

    @Override
    public void onStationRebootResponse(MessageLite ml) {

    }

    @Override
    public void onHandoverStationResponse(MessageLite ml) {

    }

    @Override
    public void onUpdateStationNameResponse(MessageLite ml) {

    }

    @Override
    public void onSharedUsersResponse(MessageLite ml) {

    }

    @Override
    public void onUpdateSharingAuthResponse(MessageLite ml) {

    }

    public void onBmsDataStartResponse(MessageLite ml) {

    }

    public void onBmsDataStopResponse(MessageLite ml) {

    }

    @Override
    public void onGenDataStartResponse(MessageLite ml) {

    }

    @Override
    public void onGenDataStopResponse(MessageLite ml) {

    }
}
