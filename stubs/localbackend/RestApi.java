// Local stand-in for the app's backend (HTTP side): the REST endpoints the app calls through its
// API Gateway client (users, conversations, history, phone activity, SMS invites, notify senders)
// and through Retrofit (invite templates, the link shortener, Amplitude's HTTP API), plus the invite
// and short-link pages. It stores what it is sent in LocalBackend and answers from that.
package localbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

final class RestApi implements HttpHandler {
    private static final Logger LOG = Logger.getLogger("localbackend");

    private final LocalBackend backend;

    RestApi(LocalBackend backend) {
        this.backend = backend;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            backend.recordRequest(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            Integer failure = backend.failureFor(method, path);
            if (failure != null) {
                byte[] ignored = IOUtils.toByteArray(exchange.getRequestBody());
                sendJson(exchange, failure, error("Failure set for " + method + " " + path));
                return;
            }
            if (path.startsWith(BucketStore.PREFIX + "/")) {
                backend.buckets().handle(exchange);
                return;
            }
            route(exchange, method, path, query(rawQuery));
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException e) {
            sendJson(exchange, 400, error("Bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "request failed: " + exchange.getRequestURI(), e);
            sendJson(exchange, 500, error(e.toString()));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String path, Map<String, String> query) throws IOException {
        String[] parts = segments(path);
        String first = parts.length > 0 ? parts[0] : "";
        if ("POST".equals(method)) {
            String body = new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (parts.length == 1 && "user".equals(first)) {
                sendJson(exchange, 200, backend.saveUser(MessageRouting.parseObject(body)));
            } else if (parts.length == 1 && "conversation".equals(first)) {
                sendJson(exchange, 200, backend.createConversation(MessageRouting.parseObject(body)));
            } else if (parts.length == 3 && "conversation".equals(first) && "participantadjustment".equals(parts[2])) {
                JsonObject conversation = backend.adjustParticipants(parts[1], MessageRouting.parseObject(body));
                sendJson(exchange, conversation == null ? 404 : 200, conversation == null ? error("No conversation " + parts[1]) : conversation);
            } else if (parts.length == 1 && "phoneactivitylog".equals(first)) {
                backend.recordPhoneActivity(parse(body));
                sendJson(exchange, 200, new JsonObject());
            } else if (parts.length == 1 && "sms".equals(first)) {
                String id = backend.recordSms(MessageRouting.parseObject(body));
                // The app reads the reply as one JSON string.
                sendJson(exchange, 200, new JsonPrimitive("Accepted " + id));
            } else if (parts.length == 3 && "shortener".equals(first) && "v1".equals(parts[1]) && "links".equals(parts[2])) {
                JsonObject link = backend.createShortLink(MessageRouting.parseObject(body));
                sendJson(exchange, link == null ? 400 : 200, link == null ? error("destination is required") : link);
            } else if (parts.length == 2 && "amplitude".equals(first) && "httpapi".equals(parts[1])) {
                if (!backend.recordAmplitudeEvent(query.get("api_key"), formField(body, "event"))) {
                    send(exchange, 400, "text/plain", "invalid_event");
                } else {
                    send(exchange, 200, "text/plain", "success");
                }
            } else {
                notFound(exchange, method, path);
            }
            return;
        }
        if (!"GET".equals(method)) {
            notFound(exchange, method, path);
            return;
        }
        if (parts.length == 2 && "user".equals(first)) {
            JsonObject user = backend.user(parts[1]);
            sendJson(exchange, user == null ? 404 : 200, user == null ? error("No user " + parts[1]) : user);
        } else if (parts.length == 2 && "notifysenders".equals(first)) {
            sendJson(exchange, 200, new JsonObject());
        } else if (parts.length == 2 && "conversation".equals(first)) {
            JsonObject conversation = backend.conversation(parts[1]);
            sendJson(exchange, conversation == null ? 404 : 200, conversation == null ? error("No conversation " + parts[1]) : conversation);
        } else if (parts.length == 3 && "conversation".equals(first) && "history".equals(parts[1])) {
            sendJson(exchange, 200, history(backend.routing().history(parts[2])));
        } else if (parts.length == 4 && "conversation".equals(first) && "history".equals(parts[1]) && "received".equals(parts[3])) {
            Integer status = query.containsKey("status") ? Integer.valueOf(query.get("status")) : null;
            sendJson(exchange, 200, history(backend.routing().received(parts[2], status)));
        } else if (parts.length == 4 && "conversation".equals(first) && "statushistory".equals(parts[1])) {
            sendJson(exchange, 200, history(backend.routing().statusHistory(parts[2], LocalBackend.parseTime(parts[3]))));
        } else if (parts.length == 3 && "sms".equals(first) && "templates".equals(parts[1])) {
            String template = backend.template(parts[2]);
            if (template == null) {
                sendJson(exchange, 404, error("No template " + parts[2]));
            } else {
                send(exchange, 200, "application/json", template);
            }
        } else if (parts.length == 2 && "l".equals(first)) {
            String destination = backend.shortLinkDestination(parts[1]);
            if (destination == null) {
                send(exchange, 404, "text/plain", "No such link");
            } else {
                exchange.getResponseHeaders().set("Location", destination);
                send(exchange, 302, "text/plain", destination);
            }
        } else if (parts.length == 1 && "invite".equals(first)) {
            backend.recordInviteVisit(query);
            send(exchange, 200, "text/html; charset=utf-8",
                    "<!DOCTYPE html><html><body><p>You are invited to Pop.</p></body></html>");
        } else {
            notFound(exchange, method, path);
        }
    }

    private static JsonObject history(List<JsonObject> messages) {
        JsonArray array = new JsonArray();
        for (JsonObject message : messages) {
            array.add(message);
        }
        JsonObject response = new JsonObject();
        response.add("messages", array);
        return response;
    }

    private static void notFound(HttpExchange exchange, String method, String path) throws IOException {
        sendJson(exchange, 404, error("No endpoint " + method + " " + path));
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        return error;
    }

    private static JsonElement parse(String body) {
        return new com.google.gson.JsonParser().parse(body);
    }

    /** One field of an application/x-www-form-urlencoded body (Amplitude's "event=..."). */
    private static String formField(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && name.equals(pair.substring(0, eq))) {
                String value = pair.substring(eq + 1);
                // The app sends the JSON as it is (text/plain); a form-encoded one is decoded.
                return value.trim().startsWith("{") || value.trim().startsWith("[") ? value : decode(value);
            }
        }
        return null;
    }

    // ---- shared HTTP helpers ----------------------------------------------------------------

    private static String[] segments(String path) {
        String trimmed = path;
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/");
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static void sendJson(HttpExchange exchange, int status, JsonElement body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString());
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        sendBytes(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(HttpExchange exchange, int status, byte[] body) throws IOException {
        boolean noBody = status == 204 || status == 304 || "HEAD".equals(exchange.getRequestMethod()) || body.length == 0;
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
