/*
 * Base for SCNetActivity screens that receive protocol messages through the application's
 * mainCallback field. onResume points that field at this activity, so messages go to whichever of
 * these screens registered most recently. Every handler here is empty, so a subclass overrides
 * just the ones it needs.
 */
package net.dalritec.circular.util;

import com.google.protobuf.MessageLite;

import net.dalritec.circular.CustomApplication;
import net.dalritec.scnet_android.SCNetActivity;

public class MainCallbackActivity extends SCNetActivity implements MainCallback{
    /**
     * Cached application, assigned on each resume and unused until then.
     */
    CustomApplication mCustomApplication;
    @Override
    protected void onResume() {
        // Registration runs after super.onResume and only on resume, not on create, so before its
        // first resume this activity gets no messages through mainCallback. Nothing here clears
        // the field on pause.
        super.onResume();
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

    public void onBmsDataStartResponse(MessageLite ml){

    }

    public void onBmsDataStopResponse(MessageLite ml){

    }

    @Override
    public void onGenDataStartResponse(MessageLite ml) {

    }

    @Override
    public void onGenDataStopResponse(MessageLite ml) {

    }
}
