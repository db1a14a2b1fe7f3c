/*
 * Keeps the client's link to a central server for the whole app process. On creation it pairs
 * every protocol message type with its PacketType value and a handler, loads saved login values
 * from private preferences, and registers a connectivity receiver. Lifecycle callbacks count
 * started activities, so a server session is opened when the first one starts and torn down when
 * the last one stops. Most incoming messages are passed to the MainCallback held in mainCallback,
 * a Ping is echoed to the server, and the station list response picks a station by its saved
 * serial before calling connect. Rendezvous events then send a viewer registration once attached
 * and a data start request once connected, both through mServerSession.
 */
package net.dalritec.circular;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Stack;

import net.dalritec.Circular2.BmsData;
import net.dalritec.Circular2.BmsDataStartRequest;
import net.dalritec.Circular2.BmsDataStartResponse;
import net.dalritec.Circular2.GenData;
import net.dalritec.Circular2.GenDataStartRequest;
import net.dalritec.Circular2.GenDataStartResponse;
import net.dalritec.Circular2.GenDataStopRequest;
import net.dalritec.Circular2.GenDataStopResponse;
import net.dalritec.Circular2.HandoverStationRequest;
import net.dalritec.Circular2.HandoverStationResponse;
import net.dalritec.Circular2.PacketType;
import net.dalritec.Circular2.Ping;
import net.dalritec.Circular2.RegistrationViewerRequest;
import net.dalritec.Circular2.RegistrationViewerResponse;
import net.dalritec.Circular2.RemoveStationRequest;
import net.dalritec.Circular2.RemoveStationResponse;
import net.dalritec.Circular2.ShareStationRequest;
import net.dalritec.Circular2.ShareStationResponse;
import net.dalritec.Circular2.SharedUsersRequest;
import net.dalritec.Circular2.SharedUsersResponse;
import net.dalritec.Circular2.Station;
import net.dalritec.Circular2.StationListRequest;
import net.dalritec.Circular2.StationListResponse;
import net.dalritec.Circular2.StationRebootRequest;
import net.dalritec.Circular2.StationRebootResponse;
import net.dalritec.Circular2.StationRequest;
import net.dalritec.Circular2.StationResponse;
import net.dalritec.Circular2.StreamingStartRequest;
import net.dalritec.Circular2.StreamingStartResponse;
import net.dalritec.Circular2.StreamingStopRequest;
import net.dalritec.Circular2.StreamingStopResponse;
import net.dalritec.Circular2.UpdateSharingAuthRequest;
import net.dalritec.Circular2.UpdateSharingAuthResponse;
import net.dalritec.Circular2.UpdateStationNameRequest;
import net.dalritec.Circular2.UpdateStationNameResponse;
import net.dalritec.Circular2.VideoFrame;
import net.dalritec.Circular2.VideoInitFrame;
import net.dalritec.circular.util.MainCallback;
import net.dalritec.circular.util.NetworkChangeReceiver;
import net.dalritec.scnet_android.Connection;
import net.dalritec.scnet_android.GlobalApplication;
import net.dalritec.scnet_android.Registry;
import net.dalritec.scnet_android.RendezvousSession;
import net.dalritec.scnet_android.SCNetClientCallback;
import net.dalritec.scnet_android.ServerSession;

/**
 * Every ServerSession built here gets this object as its client callback, so session events such
 * as onAttached, onConnected and onConnectedToRendezvousServer are delivered to the overrides
 * below.
 */
public class CustomApplication extends GlobalApplication implements SCNetClientCallback, MainCallback {

    /**
     * Default server endpoint. Where the session is created, this is replaced by the system
     * properties circular.server.ip and circular.server.port when they are set.
     */
    private static final String mServerSessionIp = "203.0.113.10";
    private static final int mServerSessionPort = 20417;
    /**
     * Name of the private preferences file. The token, id and changedNickname keys are read in
     * onCreate, and the station list handler reads and writes the serial key.
     */
    private final String PREF_NAME = "circular_preference";
    /**
     * Null until the first StationListResponse arrives. Each response replaces it with a new list
     * instead of changing it in place, so callers that kept an older reference still see the old
     * contents.
     */
    private ArrayList<Station> mStationList;
    /**
     * Set by the station list handler to the station whose serial matches, or through
     * setCircularStation. onConnected reads its serial without checking for null.
     */
    private Station mCircularStation;
    /**
     * Null before the first activity starts and again after stopServer. The Ping handler and
     * onAttached both return early while it is null.
     */
    public ServerSession mServerSession;
    /**
     * Assigned only in onConnected, so getRendezvousSession returns null until a rendezvous
     * connection has been made.
     */
    RendezvousSession mRendezvousSession;
    String mToken;
    String mId;
    String mChangedNickname;
    /**
     * Within this class it is only read, in the log line written when the first activity starts.
     */
    Boolean isInitialLaunch = true;
    /**
     * Registered once in onCreate and kept for the process lifetime. It is enabled when the first
     * activity starts and disabled when the last one stops.
     */
    NetworkChangeReceiver receiver;
    /**
     * Set from outside this class, and every message handler forwards to it. Only the registration
     * viewer handler returns early when it is null.
     */
    public MainCallback mainCallback;
    MyActivityLifecycleCallbacks mMyActivityLifecycleCallbacks;
    private SharedPreferences mPref;

    /**
     * Returns the live list, not a copy, and returns null before any station list response has
     * arrived.
     */
    public ArrayList<Station> getStationList() {
        return mStationList;
    }

    public void setCircularStation(Station station) {
        mCircularStation = station;
    }

    public Station getCircularStation() {
        return mCircularStation;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getChangedNickname() {
        return mChangedNickname;
    }

    public void setChangedNickname(String nickname) {
        mChangedNickname = nickname;
    }

    public SharedPreferences getPref() {
      return mPref;
    }

    /**
     * Sends the request with the stored token, which is an empty string before any token has been
     * saved. It needs mServerSession to be non-null. The reply comes back later, through the
     * STATION_LIST_RESPONSE handler registered in onCreate.
     */
    public void refreshStationList() {
        StationListRequest stationListRequest = StationListRequest.newBuilder()
                .setAccessToken(getToken())
                .build();
        mServerSession.request(stationListRequest);
    }

    /**
     * Preferences are opened first because the station list handler and the loads at the end both
     * use mPref. The message handlers are all registered, and the saved values loaded, before
     * super.onCreate runs.
     */
    public void onCreate() {
        mPref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // Request types are paired with their packet value and given a null handler. Response and
        // data types get a lambda that receives the message.
        Registry.registMessage(RegistrationViewerRequest.getDefaultInstance(), PacketType.REGISTRATION_VIEWER_REQUEST_VALUE, null);
        Registry.registMessage(RegistrationViewerResponse.getDefaultInstance(), PacketType.REGISTRATION_VIEWER_RESPONSE_VALUE, (message) -> {
            if(mainCallback == null) return;
            mainCallback.onRegistrationViwerResponse(message);
        });

        Registry.registMessage(VideoInitFrame.getDefaultInstance(), PacketType.VIDEO_INIT_FRAME_VALUE, (message) -> {
            mainCallback.onVideoInitFrame(message);
        });

        Registry.registMessage(VideoFrame.getDefaultInstance(), PacketType.VIDEO_FRAME_VALUE, (message) -> {
            mainCallback.onVideoFrame(message);
        });

        Registry.registMessage(StationListRequest.getDefaultInstance(), PacketType.STATION_LIST_REQUEST_VALUE, null);
        // The raw response goes to mainCallback first. The handler then rebuilds mStationList,
        // chooses the current station and may start a connection.
        Registry.registMessage(StationListResponse.getDefaultInstance(), PacketType.STATION_LIST_RESPONSE_VALUE, (message) -> {
            StationListResponse stationListResponse = (StationListResponse)message;
            mainCallback.onStationListResponse(message);
            ArrayList<Station> onlineStationList = new ArrayList<>();
            ArrayList<Station> offlineStationList = new ArrayList<>();
            String savedSerial = "";
            Boolean hasSerial = false;

            // Splits the stations by their online flag. Within each group they keep the order in
            // which the server sent them.
            for(int i = 0; i < stationListResponse.getStationListCount(); ++i) {
                if(stationListResponse.getStationList(i).getOnline())
                    onlineStationList.add(stationListResponse.getStationList(i));
                else
                    offlineStationList.add(stationListResponse.getStationList(i));
            }
            Descending cmp = new Descending();

            for(int i = 1; i < onlineStationList.size(); ++i) {
                cmp.compare(onlineStationList.get(i).getName(), onlineStationList.get(i-1).getName());
            }

            for (int i = 1; i < offlineStationList.size(); ++i) {
                cmp.compare(offlineStationList.get(i).getName(), offlineStationList.get(i-1).getName());
            }

            // Rebuilds the list with online stations first, then offline ones. For example, with 2
            // online and 3 offline stations, i equal to 0 or 1 takes online 0 or 1, and i from 2
            // to 4 takes offline 0 to 2. The total matches the count because the two groups split
            // the response between them.
            mStationList = new ArrayList<Station>();
            for(int i = 0; i < stationListResponse.getStationListCount(); ++i) {
                if(i < onlineStationList.size())
                    mStationList.add(onlineStationList.get(i));
                else
                    mStationList.add(offlineStationList.get(i - onlineStationList.size()));
            }
            SharedPreferences.Editor editor = mPref.edit();
            // A missing key returns the empty-string default, which this code treats as no saved
            // choice.
            savedSerial = mPref.getString("serial", "");
            // On first use, the first station's serial is saved with apply, which writes
            // asynchronously. This happens only when the list is not empty.
            if(savedSerial.equals("") && mStationList.size() != 0) {
                savedSerial = mStationList.get(0).getSerial();
                editor.putString("serial", savedSerial);
                editor.apply();
            }


            // hasSerial becomes true only when the saved serial is present in the newly received
            // list.
            if(!savedSerial.equals("")) {
                for(int i = 0; i < mStationList.size(); ++i) {
                    if (mStationList.get(i).getSerial().equals(savedSerial)) {
                        hasSerial = true;
                        break;
                    }
                }
            }
            // If the saved station is gone, the first station is chosen for this pass only. The
            // stored preference keeps the old serial, because the editor is used only in the
            // first-use branch.
            if(hasSerial == false && mStationList.size() > 0) {
                savedSerial = mStationList.get(0).getSerial();
            }

            // The matching station becomes mCircularStation. connect runs only when that station
            // has a non-empty public IP and a non-zero public port; otherwise it is selected
            // without connecting. With an empty list nothing matches, and mCircularStation keeps
            // its earlier value.
            for(int i = 0; i < mStationList.size(); ++i) {
                if(savedSerial.equals(mStationList.get(i).getSerial())) {
                    mCircularStation = mStationList.get(i);
                    if(!mCircularStation.getPublicIP().equals("") && !(mCircularStation.getPublicPort() == 0)) {
                        connect(mCircularStation.getPublicIP(), mCircularStation.getPublicPort());
                    }
                    break;
                }
            }
        });

        Registry.registMessage(StreamingStartRequest.getDefaultInstance(), PacketType.STREAMING_START_REQUEST_VALUE, null);
        Registry.registMessage(StreamingStartResponse.getDefaultInstance(), PacketType.STREAMING_START_RESPONSE_VALUE, (message) -> {
            mainCallback.onStreamingStartResponse(message);
        });
        Registry.registMessage(StreamingStopRequest.getDefaultInstance(), PacketType.STREAMING_STOP_REQUEST_VALUE, null);
        Registry.registMessage(StreamingStopResponse.getDefaultInstance(), PacketType.STREAMING_STOP_RESPONSE_VALUE, (message) -> {
            mainCallback.onStreamingStopResponse(message);
        });
        Registry.registMessage(GenData.getDefaultInstance(), PacketType.GEN_DATA_VALUE, (message) -> {
            mainCallback.onGenData(message);
        });
        Registry.registMessage(GenDataStartRequest.getDefaultInstance(), PacketType.GEN_DATA_START_REQUEST_VALUE, null);
        Registry.registMessage(GenDataStartResponse.getDefaultInstance(), PacketType.GEN_DATA_START_RESPONSE_VALUE, (message) -> {
            mainCallback.onGenDataStartResponse(message);
        });
        Registry.registMessage(GenDataStopRequest.getDefaultInstance(), PacketType.GEN_DATA_STOP_REQUEST_VALUE, null);
        Registry.registMessage(GenDataStopResponse.getDefaultInstance(), PacketType.GEN_DATA_STOP_RESPONSE_VALUE, (message) -> {
            mainCallback.onGenDataStopResponse(message);
        });

        Registry.registMessage(BmsDataStartRequest.getDefaultInstance(), PacketType.BMS_DATA_START_REQUEST_VALUE, null);
        Registry.registMessage(BmsDataStartResponse.getDefaultInstance(), PacketType.BMS_DATA_START_RESPONSE_VALUE, (message) -> {
            mainCallback.onBmsDataStartResponse(message);
        });
        Registry.registMessage(BmsData.getDefaultInstance(), PacketType.BMS_DATA_VALUE, (message) -> {
            mainCallback.onBmsData(message);
        });

        Registry.registMessage(StationRequest.getDefaultInstance(), PacketType.STATION_REQUEST_VALUE, null);
        Registry.registMessage(StationResponse.getDefaultInstance(), PacketType.STATION_RESPONSE_VALUE, (message) -> {
            mainCallback.onStationResponse(message);
        });

        Registry.registMessage(ShareStationRequest.getDefaultInstance(), PacketType.SHARE_STATION_REQUEST_VALUE, null);
        Registry.registMessage(ShareStationResponse.getDefaultInstance(), PacketType.SHARE_STATION_RESPONSE_VALUE, (message) -> {
            mainCallback.onShareStationResponse(message);
        });

        Registry.registMessage(SharedUsersRequest.getDefaultInstance(), PacketType.SHARED_USERS_REQUEST_VALUE, null);
        Registry.registMessage(SharedUsersResponse.getDefaultInstance(), PacketType.SHARED_USERS_RESPONSE_VALUE, (message) -> {
            mainCallback.onSharedUsersResponse(message);
        });

        Registry.registMessage(RemoveStationRequest.getDefaultInstance(), PacketType.REMOVE_STATION_REQUEST_VALUE, null);
        Registry.registMessage(RemoveStationResponse.getDefaultInstance(), PacketType.REMOVE_STATION_RESPONSE_VALUE, (message) -> {
            mainCallback.onRemoveStationResponse(message);
        });

        Registry.registMessage(UpdateStationNameRequest.getDefaultInstance(), PacketType.UPDATE_STATION_NAME_REQUEST_VALUE, null);
        Registry.registMessage(UpdateStationNameResponse.getDefaultInstance(), PacketType.UPDATE_STATION_NAME_RESPONSE_VALUE, (message) -> {
            mainCallback.onUpdateStationNameResponse(message);
        });

        Registry.registMessage(HandoverStationRequest.getDefaultInstance(), PacketType.HANDOVER_STATION_REQUEST_VALUE, null);
        Registry.registMessage(HandoverStationResponse.getDefaultInstance(), PacketType.HANDOVER_STATION_RESPONSE_VALUE, (message) -> {
            mainCallback.onHandoverStationResponse(message);
        });

        Registry.registMessage(StationRebootRequest.getDefaultInstance(), PacketType.STATION_REBOOT_REQUEST_VALUE, null);
        Registry.registMessage(StationRebootResponse.getDefaultInstance(), PacketType.STATION_REBOOT_RESPONSE_VALUE, (message) -> {
            mainCallback.onStationRebootResponse(message);
        });

        Registry.registMessage(UpdateSharingAuthRequest.getDefaultInstance(), PacketType.UPDATE_SHARING_AUTH_REQUEST_VALUE, null);
        Registry.registMessage(UpdateSharingAuthResponse.getDefaultInstance(), PacketType.UPDATE_SHARING_AUTH_RESPONSE_VALUE, (message) -> {
            mainCallback.onUpdateSharingAuthResponse(message);
        });

        // 서버에서 받은 Ping 을 그대로 서버로 돌려보냄
        Registry.registMessage(Ping.getDefaultInstance(), PacketType.PING_VALUE, (message) -> {
            // A Ping that arrives after stopServer has cleared the session is dropped, and
            // mainCallback is not notified. Otherwise the echo is sent before the callback runs.
            if(mServerSession == null) return;
            mServerSession.request(message);
            mainCallback.onPing(message);
        });

        // Registered once per process. From here on, the started-activity counter below decides
        // when the server session exists.
        mMyActivityLifecycleCallbacks = new MyActivityLifecycleCallbacks();
        registerActivityLifecycleCallbacks(mMyActivityLifecycleCallbacks);

        // Listens for the platform connectivity-change broadcast. The receiver itself only
        // switches between enabled and disabled as activities start and stop.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkChangeReceiver();
        this.registerReceiver(receiver, filter);
        // Each value falls back to an empty string when nothing has been saved under its key.
        mToken = mPref.getString("token", "");
        mId = mPref.getString("id", "");
        mChangedNickname = mPref.getString("changedNickname", "");
        super.onCreate();
    }

    /**
     * Sends an app-wide broadcast whose action and type extra are both "connected". No other
     * extras are put on the intent.
     */
    public void connect(String ip, int port){
        Intent intent = new Intent("connected");
        intent.putExtra("type", "connected");
        this.sendBroadcast(intent);
    }

    /**
     * running counts started activities minus stopped ones. A session is created on the 0 to 1
     * change and torn down on the 1 to 0 change, so moving between activities does not restart it.
     */
    public class MyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        private int running = 0;
        /**
         * Pushed on start and popped on stop. Apart from that, it is only read by the log line in
         * onActivityStarted.
         */
        private Stack<Activity> mApplicationStack = new Stack<>();

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            mApplicationStack.push(activity);
            // Creates and starts a fresh session with the same endpoint lookup as startServer.
            // Unlike startServer, it does not interrupt a session that is already stored.
            if(++running == 1) {
                Log.d("yot132", "onActivityStarted, " + isInitialLaunch + "activity = " + mApplicationStack.toString());
                mServerSession = new ServerSession(System.getProperty("circular.server.ip", mServerSessionIp), Integer.getInteger("circular.server.port", mServerSessionPort), 1000, CustomApplication.this);
                mServerSession.start();
                receiver.enable();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            mApplicationStack.pop();
            // When the last started activity stops, stopServer interrupts the session and clears
            // the field, and the connectivity receiver is disabled.
            if(--running == 0) {
                stopServer();
                if(mServerSession != null)
                    mServerSession.interrupt();
                receiver.disable();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * Reverses natural string order. For example, compare("apple", "banana") returns
     * "banana".compareTo("apple"), which is positive, so a sort using it would put "banana" first.
     */
    class Descending implements Comparator<String> {
        @Override
        public int compare(String a, String b) {
            return b.compareTo(a);
        }
    }

    /**
     * Interrupts any current session before replacing it, then starts a new one that uses this
     * object as its callback.
     */
    public void startServer() {
        if(mServerSession != null)
            mServerSession.interrupt();
        mServerSession = new ServerSession(System.getProperty("circular.server.ip", mServerSessionIp), Integer.getInteger("circular.server.port", mServerSessionPort), 1000, this);
        mServerSession.start();
    }

    /**
     * Safe to call repeatedly. Once the field is cleared, the Ping handler and onAttached skip
     * their work until a new session is created.
     */
    public void stopServer() {
        if(mServerSession != null) {
            mServerSession.interrupt();
            mServerSession = null;
        }
    }

    public RendezvousSession getRendezvousSession() {
        return this.mRendezvousSession;
    }


    @Override
    public void onVideoBroken(MessageLite message) {

    }

    @Override
    public void onVideoInitFrame(MessageLite message) {

    }

    @Override
    public void onVideoFrame(MessageLite message) {

    }

    @Override
    public void onStationListResponse(MessageLite message) {

    }

    @Override
    public void onRegistrationStationResponse(MessageLite message) {

    }

    @Override
    public void onRegistrationViwerResponse(MessageLite message) {

    }

    @Override
    public void onStreamingStartResponse(MessageLite message) {

    }

    @Override
    public void onStreamingStopResponse(MessageLite message) {

    }

    @Override
    public void onGenData(MessageLite message) {

    }

    @Override
    public void onGenDataStartResponse(MessageLite message) {

    }

    @Override
    public void onGenDataStopResponse(MessageLite message) {

    }

    @Override
    public void onBmsData(MessageLite message) {

    }

    @Override
    public void onBmsDataStartResponse(MessageLite message) {

    }

    @Override
    public void onBmsDataStopResponse(MessageLite message) {

    }

    @Override
    public void onAddStationResponse(MessageLite message) {

    }

    @Override
    public void onStationResponse(MessageLite message) {

    }

    @Override
    public void onShareStationResponse(MessageLite message) {

    }

    @Override
    public void onSharedUsersResponse(MessageLite message) {

    }

    @Override
    public void onRemoveStationResponse(MessageLite message) {

    }

    @Override
    public void onUpdateStationNameResponse(MessageLite message) {

    }

    @Override
    public void onHandoverStationResponse(MessageLite message) {

    }

    @Override
    public void onStationRebootResponse(MessageLite message) {

    }

    @Override
    public void onUpdateSharingAuthResponse(MessageLite message) {

    }

    @Override
    public void onPing(MessageLite message) {

    }


    /**
     * After the rendezvous server link is up, the station list is requested. Its response leads,
     * through the handler in onCreate, to station selection and connect.
     */
    @Override
    public void onConnectedToRendezvousServer(String myPublicIP, String myPublicPort) {
        super.onConnectedToRendezvousServer(myPublicIP, myPublicPort);
        Log.d("yot132", "connected server");
        refreshStationList();
    }

    /**
     * mCircularStation must be set before this runs, because its serial is read here.
     * GenDataStartRequest is sent through the server session, when there is one, before the
     * rendezvous session is stored and the parent class is notified.
     */
    @Override
    public void onConnected(RendezvousSession session, Connection conn) {
        Log.d("yot132","customApplication onConnected called");
        Log.d("yot132","android_id = " + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        GenDataStartRequest genDataStartRequest = GenDataStartRequest.newBuilder()
                .setAccessToken(getToken())
                .setSerial(mCircularStation.getSerial())
                .build();
        if(mServerSession != null)
            mServerSession.request(genDataStartRequest);
        this.mRendezvousSession = session;
        super.onConnected(session, conn);
    }

    @Override
    public void onAttaching() {
        Log.d("yot132","onAttaching()");
        super.onAttaching();
    }

    @Override
    public void onAttached() {
        // Without a server session, nothing is registered, and super.onAttached is also skipped.
        if(mServerSession == null) return;
        Log.d("yot132","onAttached()");
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The serial field carries this device's ANDROID_ID. The private IP, port and software
        // version fields are fixed literals.
        RegistrationViewerRequest regViwer = RegistrationViewerRequest.newBuilder()
                .setPriIP("-")
                .setPriPort(1)
                .setSerial(androidId)
                .setSwVersion("appversion")
                .build();
        mServerSession.request(regViwer);
        super.onAttached();
    }

    @Override
    public void onAttachFailed() {
        Log.d("yot132","onAttachFailed()");
        super.onAttachFailed();
    }

    /**
     * Each status carries an integer code that toInt and fromInt convert in both directions.
     */
    public enum ConnectionStatus {
        TYPE_NONE(-1),
        CONNECTED(0),
        CONNECTIONG(1),
        CONNECT_FAILED(2),
        DISCONNECTED(3);

        private final int code;

        ConnectionStatus(int code) {
            this.code = code;
        }

        public int toInt() {
            return code;
        }

        /**
         * Searches the values one by one. An unknown code, such as 7, returns TYPE_NONE, the same
         * result as passing -1, so the two cases cannot be told apart.
         */
        public static ConnectionStatus fromInt(int code) {
            for(ConnectionStatus status : ConnectionStatus.values()){
                if(status.toInt() == code)
                    return status;
            }
            return TYPE_NONE;
        }
    }
}
