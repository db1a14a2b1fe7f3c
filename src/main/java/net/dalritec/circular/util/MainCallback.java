/*
 * Callback contract for incoming protocol messages: one method per message kind, each handed the
 * message as a protobuf MessageLite. The base screens in this package implement every method as
 * empty and register themselves with the application, so a screen overrides only the messages it
 * handles.
 */
package net.dalritec.circular.util;

import com.google.protobuf.MessageLite;

public interface MainCallback {
    public void onPing(MessageLite ml);

    public void onRegistrationViwerResponse(MessageLite ml);

    public void onVideoInitFrame(MessageLite ml);

    public void onVideoFrame(MessageLite ml);

    public void onVideoBroken(MessageLite ml);

    public void onGenData(MessageLite ml);

    public void onBmsData(MessageLite ml);

    public void onStationListResponse(MessageLite ml);

    public void onStreamingStartResponse(MessageLite ml);

    public void onStreamingStopResponse(MessageLite ml);

    public void onStationResponse(MessageLite ml);

    public void onAddStationResponse(MessageLite ml);

    public void onRemoveStationResponse(MessageLite ml);

    public void onRegistrationStationResponse(MessageLite ml);

    public void onShareStationResponse(MessageLite ml);

    public void onStationRebootResponse(MessageLite ml);

    public void onHandoverStationResponse(MessageLite ml);

    public void onUpdateStationNameResponse(MessageLite ml);

    public void onSharedUsersResponse(MessageLite ml);

    public void onUpdateSharingAuthResponse(MessageLite ml);

    public void onBmsDataStartResponse(MessageLite ml);

    public void onBmsDataStopResponse(MessageLite ml);

    public void onGenDataStartResponse(MessageLite ml);

    public void onGenDataStopResponse(MessageLite ml);
}
