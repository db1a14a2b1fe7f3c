package standin;

// State of the stand-in servers (the app's server and the account API it calls): the users and
// stations read from the data file (stubs/standin.json), kept in memory; changes are not written
// back. Callers lock the State object while they read or change it.

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class State {
    public static class User {
        public String id;
        public String name;
        public String token;
    }

    /** A recorded period of a station's camera; an empty or absent end means it is still recording. */
    public static class Period {
        public String start;
        public String end;
    }

    public static class Station {
        public String serial;
        public String name;
        public String owner;
        public List<String> sharedWith = new ArrayList<>();
        public boolean online;
        public String publicIP;
        public int publicPort;
        public String privateIP;
        public int privatePort;
        public String mac;
        public String regDate;
        public String hwVersion;
        public List<Period> periods = new ArrayList<>();
    }

    public List<User> users = new ArrayList<>();
    public List<Station> stations = new ArrayList<>();
    /** Tokens handed out by the account API's token update, to the id of their user. */
    private final transient Map<String, String> issuedTokens = new HashMap<>();

    public static State load(String file) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, State.class);
        }
    }

    public User user(String id) {
        for (User user : users) {
            if (user.id.equals(id))
                return user;
        }
        return null;
    }

    public User userByToken(String token) {
        for (User user : users) {
            if (user.token.equals(token))
                return user;
        }
        return user(issuedTokens.get(token));
    }

    /** A new token for the user; the user's earlier tokens stay valid. */
    public String issueToken(User user) {
        String token = "tok-" + user.id + "-" + (issuedTokens.size() + 1);
        issuedTokens.put(token, user.id);
        return token;
    }

    public Station station(String serial) {
        for (Station station : stations) {
            if (station.serial.equals(serial))
                return station;
        }
        return null;
    }

    public boolean maySee(User user, Station station) {
        return station.owner.equals(user.id) || station.sharedWith.contains(user.id);
    }

    /** The stations the user owns, then those shared with the user, in the order of the file. */
    public List<Station> stationsOf(User user) {
        List<Station> list = new ArrayList<>();
        for (Station station : stations) {
            if (station.owner.equals(user.id))
                list.add(station);
        }
        for (Station station : stations) {
            if (station.sharedWith.contains(user.id))
                list.add(station);
        }
        return list;
    }

    /** Milliseconds since the epoch of a "yyyy-MM-dd HH:mm:ss" date in the local time zone. */
    public static long millis(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a yyyy-MM-dd HH:mm:ss date: " + date, e);
        }
    }
}
