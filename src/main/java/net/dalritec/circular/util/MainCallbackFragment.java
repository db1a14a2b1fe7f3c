/*
 * Base for SCNetFragment screens that take protocol messages through the application's
 * mainCallback field. Like the AppCompat base, it registers in onCreate and again in onResume,
 * reaching the application through its host activity. Its handlers are empty defaults for
 * subclasses.
 */
package net.dalritec.circular.util;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.protobuf.MessageLite;

import net.dalritec.circular.CustomApplication;
import net.dalritec.scnet_android.SCNetFragment;

public class MainCallbackFragment extends SCNetFragment implements MainCallback {
    CustomApplication mCustomApplication;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity returns the host here, since onCreate runs after the fragment is attached;
        // the application must be a CustomApplication or the cast throws.
        mCustomApplication = (CustomApplication) getActivity().getApplication();
        mCustomApplication.mainCallback = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers on resume so the fragment takes messages back from any screen that
        // registered while it was paused. When an activity and a fragment both register, whichever
        // does so last receives the messages.
        mCustomApplication = (CustomApplication) getActivity().getApplication();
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

    @Override public void onShareStationResponse(MessageLite ml) {

    }

    @Override public void onStationRebootResponse(MessageLite ml) {

    }

    @Override
    public void onHandoverStationResponse(MessageLite ml) {

    }

    @Override public void onUpdateStationNameResponse(MessageLite ml) {

    }

    @Override public void onSharedUsersResponse(MessageLite ml) {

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
