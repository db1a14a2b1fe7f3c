package standin;

// Stand-in for the app's server, the peer of net.dalritec.scnet_android.ServerSession: TCP on
// 127.0.0.1, the frames RequestSender writes and ResponseReceiver reads ("IJ", five varints:
// payload size, packet type, message type, crypt type, connection id; then the payload), the
// Circular2 messages under the packet ids CustomApplication registers. Every answer is computed
// from the State and the request. The camera's video is a plain stand-in of H.264's shape.

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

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
import net.dalritec.Circular2.Result;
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
import net.dalritec.Circular2.Timeline;
import net.dalritec.Circular2.UpdateSharingAuthRequest;
import net.dalritec.Circular2.UpdateSharingAuthResponse;
import net.dalritec.Circular2.UpdateStationNameRequest;
import net.dalritec.Circular2.UpdateStationNameResponse;
import net.dalritec.Circular2.VideoFrame;
import net.dalritec.Circular2.VideoInitFrame;
import net.dalritec.scnet_android.MessageHeader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CircularServer {
    private static final int MAX_PAYLOAD = 1 << 20;
    private static final long SAMPLE_MS = 1000;
    private static final long PING_MS = 10000;
    private static final long FRAME_MS = 200;
    private static final int KEY_FRAME_EVERY = 10;
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;
    /** A baseline H.264 SPS for 640x480 and its PPS, each behind an Annex-B start code. */
    private static final byte[] SPS_PPS = {
            0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xF6, 0x40,
            0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    /** The requests the app sends, by packet id. */
    private static final Map<PacketType, Parser<? extends MessageLite>> REQUESTS = new EnumMap<>(PacketType.class);

    static {
        REQUESTS.put(PacketType.PING, Ping.parser());
        REQUESTS.put(PacketType.STREAMING_START_REQUEST, StreamingStartRequest.parser());
        REQUESTS.put(PacketType.STREAMING_STOP_REQUEST, StreamingStopRequest.parser());
        REQUESTS.put(PacketType.GEN_DATA_START_REQUEST, GenDataStartRequest.parser());
        REQUESTS.put(PacketType.GEN_DATA_STOP_REQUEST, GenDataStopRequest.parser());
        REQUESTS.put(PacketType.REGISTRATION_VIEWER_REQUEST, RegistrationViewerRequest.parser());
        REQUESTS.put(PacketType.STATION_LIST_REQUEST, StationListRequest.parser());
        REQUESTS.put(PacketType.SHARE_STATION_REQUEST, ShareStationRequest.parser());
        REQUESTS.put(PacketType.STATION_REQUEST, StationRequest.parser());
        REQUESTS.put(PacketType.SHARED_USERS_REQUEST, SharedUsersRequest.parser());
        REQUESTS.put(PacketType.REMOVE_STATION_REQUEST, RemoveStationRequest.parser());
        REQUESTS.put(PacketType.UPDATE_STATION_NAME_REQUEST, UpdateStationNameRequest.parser());
        REQUESTS.put(PacketType.HANDOVER_STATION_REQUEST, HandoverStationRequest.parser());
        REQUESTS.put(PacketType.UPDATE_SHARING_AUTH_REQUEST, UpdateSharingAuthRequest.parser());
        REQUESTS.put(PacketType.STATION_REBOOT_REQUEST, StationRebootRequest.parser());
        REQUESTS.put(PacketType.BMS_DATA_START_REQUEST, BmsDataStartRequest.parser());
    }

    /** Every request decoded, in order of arrival. */
    public final List<MessageLite> received = Collections.synchronizedList(new ArrayList<MessageLite>());

    private final State state;
    private final ServerSocket serverSocket;
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(2, r -> StandIn.daemon("CircularServer-timer", r));
    private final List<Connection> connections = new CopyOnWriteArrayList<>();

    public CircularServer(State state) throws IOException {
        this.state = state;
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        StandIn.daemon("CircularServer-accept", this::accept).start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Connection connection : connections)
            connection.close();
        scheduler.shutdownNow();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Connection connection = new Connection(serverSocket.accept());
                connections.add(connection);
                StandIn.daemon("CircularServer-reader", connection::read).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private class Connection {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final ScheduledFuture<?> ping;
        volatile ScheduledFuture<?> genData;
        volatile ScheduledFuture<?> bmsData;
        volatile ScheduledFuture<?> video;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
            ping = every(PING_MS, PING_MS, () -> send(PacketType.PING, Ping.getDefaultInstance()));
        }

        void read() {
            try {
                while (true) {
                    byte[] magic = new byte[MessageHeader.MAGIC_PACKET.length];
                    in.readFully(magic);
                    if (!MessageHeader.isValidMagicPacket(magic))
                        throw new IOException("Invalid magic packet");
                    int[] header = new int[MessageHeader.HEADER_ELEMENTS];
                    for (int i = 0; i < header.length; i++) {
                        int first = in.read();
                        if (first < 0)
                            throw new EOFException();
                        header[i] = CodedInputStream.readRawVarint32(first, in);
                    }
                    if (header[0] < 0 || header[0] > MAX_PAYLOAD)
                        throw new IOException("Invalid data size: " + header[0]);
                    byte[] payload = new byte[header[0]];
                    in.readFully(payload);
                    if (header[2] == MessageHeader.MessageType.PROTOBUF.toInt())
                        handle(this, header[1], payload);
                }
            } catch (IOException e) {
                // The app closed the connection, or stop() did.
            } finally {
                close();
            }
        }

        synchronized void send(PacketType type, MessageLite message) {
            try {
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                CodedOutputStream output = CodedOutputStream.newInstance(frame);
                output.writeRawBytes(MessageHeader.MAGIC_PACKET);
                output.writeInt32NoTag(message.getSerializedSize());
                output.writeInt32NoTag(type.getNumber());
                output.writeInt32NoTag(MessageHeader.MessageType.PROTOBUF.toInt());
                output.writeInt32NoTag(0);
                output.writeInt32NoTag(0);
                message.writeTo(output);
                output.flush();
                out.write(frame.toByteArray());
            } catch (IOException e) {
                close();
            }
        }

        ScheduledFuture<?> every(long delayMs, long periodMs, Runnable task) {
            return scheduler.scheduleAtFixedRate(task, delayMs, periodMs, TimeUnit.MILLISECONDS);
        }

        void close() {
            cancel(ping, genData, bmsData, video);
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void cancel(ScheduledFuture<?>... futures) {
        for (ScheduledFuture<?> future : futures) {
            if (future != null)
                future.cancel(false);
        }
    }

    private void handle(Connection c, int packetType, byte[] payload) throws IOException {
        PacketType type = PacketType.forNumber(packetType);
        Parser<? extends MessageLite> parser = type == null ? null : REQUESTS.get(type);
        if (parser == null)
            return;
        MessageLite message = parser.parseFrom(payload);
        received.add(message);

        synchronized (state) {
            switch (type) {
                case REGISTRATION_VIEWER_REQUEST:
                    c.send(PacketType.REGISTRATION_VIEWER_RESPONSE, RegistrationViewerResponse.getDefaultInstance());
                    break;
                case STATION_LIST_REQUEST:
                    stationList(c, (StationListRequest) message);
                    break;
                case STATION_REQUEST:
                    station(c, (StationRequest) message);
                    break;
                case SHARE_STATION_REQUEST:
                    shareStation(c, (ShareStationRequest) message);
                    break;
                case SHARED_USERS_REQUEST:
                    sharedUsers(c, (SharedUsersRequest) message);
                    break;
                case REMOVE_STATION_REQUEST:
                    removeStation(c, (RemoveStationRequest) message);
                    break;
                case UPDATE_STATION_NAME_REQUEST:
                    updateStationName(c, (UpdateStationNameRequest) message);
                    break;
                case HANDOVER_STATION_REQUEST:
                    handoverStation(c, (HandoverStationRequest) message);
                    break;
                case STATION_REBOOT_REQUEST:
                    c.send(PacketType.STATION_REBOOT_RESPONSE, StationRebootResponse.getDefaultInstance());
                    break;
                case UPDATE_SHARING_AUTH_REQUEST:
                    c.send(PacketType.UPDATE_SHARING_AUTH_RESPONSE, UpdateSharingAuthResponse.getDefaultInstance());
                    break;
                case GEN_DATA_START_REQUEST:
                    genDataStart(c, (GenDataStartRequest) message);
                    break;
                case GEN_DATA_STOP_REQUEST:
                    cancel(c.genData);
                    c.send(PacketType.GEN_DATA_STOP_RESPONSE, GenDataStopResponse.getDefaultInstance());
                    break;
                case BMS_DATA_START_REQUEST:
                    c.send(PacketType.BMS_DATA_START_RESPONSE, BmsDataStartResponse.getDefaultInstance());
                    cancel(c.bmsData);
                    c.bmsData = c.every(0, SAMPLE_MS, () -> c.send(PacketType.BMS_DATA, BmsData.getDefaultInstance()));
                    break;
                case STREAMING_START_REQUEST:
                    streamingStart(c, (StreamingStartRequest) message);
                    break;
                case STREAMING_STOP_REQUEST:
                    cancel(c.video);
                    c.send(PacketType.STREAMING_STOP_RESPONSE, StreamingStopResponse.getDefaultInstance());
                    break;
                default:
                    // PING: the app's echo of ours.
                    break;
            }
        }
    }

    /** success, or the Result that refuses the token's user this station. */
    private Result check(String token, String serial, boolean ownerOnly) {
        State.User user = state.userByToken(token);
        if (user == null)
            return Result.expiredToken;
        State.Station station = state.station(serial);
        if (station == null || !(ownerOnly ? station.owner.equals(user.id) : state.maySee(user, station)))
            return Result.unauthorized;
        return Result.success;
    }

    private void stationList(Connection c, StationListRequest request) {
        StationListResponse.Builder response = StationListResponse.newBuilder();
        State.User user = state.userByToken(request.getAccessToken());
        if (user != null) {
            for (State.Station station : state.stationsOf(user))
                response.addStationList(toProto(station));
        }
        c.send(PacketType.STATION_LIST_RESPONSE, response.build());
    }

    private void station(Connection c, StationRequest request) {
        StationResponse.Builder response = StationResponse.newBuilder()
                .setResult(check(request.getAccessToken(), request.getSerial(), false));
        if (response.getResult() == Result.success)
            response.setStation(toProto(state.station(request.getSerial())));
        c.send(PacketType.STATION_RESPONSE, response.build());
    }

    private void shareStation(Connection c, ShareStationRequest request) {
        Result result = check(request.getAccessToken(), request.getSerial(), true);
        if (result == Result.success) {
            State.Station station = state.station(request.getSerial());
            String userId = request.getUserID();
            if (state.user(userId) == null)
                result = Result.userNotExist;
            else if (station.owner.equals(userId) || station.sharedWith.contains(userId))
                result = Result.alreadyExistUser;
            else
                station.sharedWith.add(userId);
        }
        c.send(PacketType.SHARE_STATION_RESPONSE, ShareStationResponse.newBuilder().setResult(result).build());
    }

    private void sharedUsers(Connection c, SharedUsersRequest request) {
        SharedUsersResponse.Builder response = SharedUsersResponse.newBuilder();
        if (check(request.getAccessToken(), request.getSerial(), true) == Result.success)
            response.addAllSharedUsers(state.station(request.getSerial()).sharedWith);
        c.send(PacketType.SHARED_USERS_RESPONSE, response.build());
    }

    /** The owner deletes the station; a user it is shared with only stops sharing it. */
    private void removeStation(Connection c, RemoveStationRequest request) {
        Result result = check(request.getAccessToken(), request.getSerial(), false);
        if (result == Result.success) {
            State.User user = state.userByToken(request.getAccessToken());
            State.Station station = state.station(request.getSerial());
            if (station.owner.equals(user.id))
                state.stations.remove(station);
            else
                station.sharedWith.remove(user.id);
        }
        c.send(PacketType.REMOVE_STATION_RESPONSE, RemoveStationResponse.newBuilder().setResult(result).build());
    }

    private void updateStationName(Connection c, UpdateStationNameRequest request) {
        UpdateStationNameResponse.Builder response = UpdateStationNameResponse.newBuilder()
                .setResult(check(request.getAccessToken(), request.getSerial(), false));
        if (response.getResult() == Result.success && request.getName().trim().isEmpty())
            response.setResult(Result.failed);
        if (response.getResult() == Result.success) {
            State.Station station = state.station(request.getSerial());
            station.name = request.getName();
            response.setName(station.name);
        }
        c.send(PacketType.UPDATE_STATION_NAME_RESPONSE, response.build());
    }

    /** The assignee becomes the owner; the former owner keeps no access. */
    private void handoverStation(Connection c, HandoverStationRequest request) {
        Result result = check(request.getAccessToken(), request.getSerial(), true);
        if (result == Result.success) {
            State.Station station = state.station(request.getSerial());
            String assignee = request.getAssigneeID();
            if (state.user(assignee) == null) {
                result = Result.userNotExist;
            } else if (station.owner.equals(assignee)) {
                result = Result.alreadyExistUser;
            } else {
                station.sharedWith.remove(assignee);
                station.owner = assignee;
            }
        }
        c.send(PacketType.HANDOVER_STATION_RESPONSE, HandoverStationResponse.newBuilder().setResult(result).build());
    }

    /** An online station's generation data, about once a second, until GenDataStop. */
    private void genDataStart(Connection c, GenDataStartRequest request) {
        Result result = check(request.getAccessToken(), request.getSerial(), false);
        if (result == Result.success && !state.station(request.getSerial()).online)
            result = Result.failed;
        c.send(PacketType.GEN_DATA_START_RESPONSE, GenDataStartResponse.newBuilder().setResult(result).build());
        cancel(c.genData);
        if (result == Result.success) {
            c.genData = c.every(0, SAMPLE_MS, () -> c.send(PacketType.GEN_DATA, genData(request.getSerial(), System.currentTimeMillis())));
        }
    }

    /**
     * A solar panel that follows the sun from 6 to 18 h, a wind turbine in gusts of about six
     * minutes, an LED lamp on from 18 to 6 h and a 2 A base load on the battery. Powers in W,
     * voltages in V, currents in A; led1OnTime is the lamp's time on since 18 h as hours and two
     * minute digits.
     */
    private static GenData genData(String serial, long ms) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ms);
        double hour = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0
                + calendar.get(Calendar.SECOND) / 3600.0;
        double sun = Math.max(0, Math.sin(Math.PI * (hour - 6) / 12));
        double wind = 0.5 + 0.5 * Math.sin(ms / 60000.0 + serial.hashCode());
        boolean ledOn = hour >= 18 || hour < 6;
        int ledMinutes = ledOn ? (int) ((hour + 6) % 24 * 60) : 0;

        float pvVoltage = sun > 0 ? (float) (16 + 3 * sun) : 0;
        float pvAmpare = (float) (6 * sun);
        float windVoltage = (float) (10 + 14 * wind);
        float windAmpare = (float) (4 * wind);
        float ledVoltage = ledOn ? 12 : 0;
        float ledAmpare = ledOn ? 1.5f : 0;
        float chargeWind = 0.9f * windAmpare;
        float chargePv = 0.9f * pvAmpare;
        float batteryAmpare = chargeWind + chargePv - 2 - ledAmpare;
        return GenData.newBuilder()
                .setPvVoltage(pvVoltage).setPvAmpare(pvAmpare).setPvPower(pvVoltage * pvAmpare)
                .setWindGenVoltage(windVoltage).setWindGenAmpare(windAmpare).setWindPower(windVoltage * windAmpare)
                .setLed1Voltage(ledVoltage).setLed1Ampare(ledAmpare)
                .setLed1OnTime(ledMinutes / 60 * 100 + ledMinutes % 60)
                .setBatteryChargeWindAmpare(chargeWind).setBatteryChargePvAmpare(chargePv)
                .setBatteryAmpare(batteryAmpare).setBatteryVoltage(12.6f + 0.15f * batteryAmpare)
                .build();
    }

    /**
     * The station's recorded periods; for an online station the video from uts (0: live), its
     * time advancing by speed, until StreamingStop.
     */
    private void streamingStart(Connection c, StreamingStartRequest request) {
        cancel(c.video);
        long now = System.currentTimeMillis();
        Result result = check(request.getAccessToken(), request.getSerial(), false);
        State.Station station = state.station(request.getSerial());
        List<Timeline> timelines = result == Result.success ? timelines(station, now) : Collections.<Timeline>emptyList();
        c.send(PacketType.STREAMING_START_RESPONSE, StreamingStartResponse.newBuilder().addAllTimelines(timelines).build());
        if (result != Result.success || !station.online)
            return;

        long utsMs = request.getUts() * 1000;
        long startMs = utsMs <= 0 || utsMs >= now ? now : recorded(timelines, utsMs, now);
        c.send(PacketType.VIDEO_INIT_FRAME, VideoInitFrame.newBuilder()
                .addAllTimelines(timelines)
                .setUtsMs(startMs)
                .setWidth(WIDTH)
                .setHeight(HEIGHT)
                .setSpspps(ByteString.copyFrom(SPS_PPS))
                .build());
        c.video = c.every(0, FRAME_MS, new Runnable() {
            final long stepMs = FRAME_MS * Math.max(1, request.getSpeed());
            long timeMs = startMs;
            boolean live = startMs == now;
            int count;

            @Override
            public void run() {
                if (count > 0) {
                    long realMs = System.currentTimeMillis();
                    timeMs = live ? realMs : Math.min(realMs, recorded(timelines, timeMs + stepMs, realMs));
                    live = timeMs == realMs;
                }
                c.send(PacketType.VIDEO_FRAME, VideoFrame.newBuilder()
                        .setFrame(ByteString.copyFrom(frame(count++ % KEY_FRAME_EVERY == 0)))
                        .setUtsMs(timeMs)
                        .build());
            }
        });
    }

    private static List<Timeline> timelines(State.Station station, long now) {
        List<Timeline> timelines = new ArrayList<>();
        for (State.Period period : station.periods) {
            long end = period.end == null || period.end.isEmpty() ? now : State.millis(period.end);
            timelines.add(Timeline.newBuilder().setStart(State.millis(period.start)).setEnd(end).build());
        }
        return timelines;
    }

    /** timeMs if it was recorded, else the start of the next recorded period, else now. */
    private static long recorded(List<Timeline> timelines, long timeMs, long now) {
        long next = now;
        for (Timeline timeline : timelines) {
            if (timeline.getStart() <= timeMs && timeMs < timeline.getEnd())
                return timeMs;
            if (timeline.getStart() > timeMs && timeline.getStart() < next)
                next = timeline.getStart();
        }
        return next;
    }

    /** An Annex-B access unit: an IDR slice for a key frame, else a non-IDR slice, with filler. */
    private static byte[] frame(boolean key) {
        byte[] frame = new byte[key ? 64 : 16];
        Arrays.fill(frame, (byte) 0x5A);
        frame[0] = 0;
        frame[1] = 0;
        frame[2] = 0;
        frame[3] = 1;
        frame[4] = key ? (byte) 0x65 : 0x41;
        frame[5] = key ? (byte) 0x88 : (byte) 0x9A;
        return frame;
    }

    private static Station toProto(State.Station station) {
        return Station.newBuilder()
                .setSerial(station.serial)
                .setName(station.name)
                .setOwner(station.owner)
                .setOnline(station.online)
                .setPublicIP(station.publicIP)
                .setPublicPort(station.publicPort)
                .setPrivateIP(station.privateIP)
                .setPrivatePort(station.privatePort)
                .setMac(station.mac)
                .setRegDate(station.regDate)
                .setHwVersion(station.hwVersion)
                .build();
    }
}
