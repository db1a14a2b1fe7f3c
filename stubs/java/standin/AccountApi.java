package standin;

// Stand-in for the account API that net.dalritec.circular.login.AuthService calls: plain http on
// 127.0.0.1, POST api/token/update (the user of the x-access-token header gets a new token the
// app's server accepts) and POST api/user/list (the users whose id contains the text), JSON bodies.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AccountApi {
    private final State state;
    private final HttpServer server;

    public AccountApi(State state) throws IOException {
        this.state = state;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/api/token/update", this::updateToken);
        server.createContext("/api/user/list", this::userList);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void updateToken(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, new JsonObject());
            return;
        }
        JsonObject answer = new JsonObject();
        synchronized (state) {
            State.User user = state.userByToken(exchange.getRequestHeaders().getFirst("x-access-token"));
            answer.addProperty("success", user != null);
            if (user != null)
                answer.addProperty("accessToken", state.issueToken(user));
        }
        reply(exchange, 200, answer);
    }

    private void userList(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, new JsonObject());
            return;
        }
        JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        JsonElement id = body.isJsonObject() ? body.getAsJsonObject().get("id") : null;
        String text = id == null || id.isJsonNull() ? "" : id.getAsString();
        JsonArray idList = new JsonArray();
        synchronized (state) {
            for (State.User user : state.users) {
                if (user.id.contains(text)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", user.id);
                    item.addProperty("name", user.name);
                    idList.add(item);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("id_list", idList);
        reply(exchange, 200, answer);
    }

    private static void reply(HttpExchange exchange, int status, JsonElement answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
