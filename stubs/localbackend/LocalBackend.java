// Local stand-in for the app's backend: its REST API, SMS/short-link/Amplitude services, bucket
// store and MQTT message routing, run on loopback in the JVM of the tests, at the host and ports of
// ai.pop.talk.model.ServerEnv (system property "pop.server.host", HTTP 8080, MQTT 1883).
package localbackend;

import ai.pop.talk.model.ServerEnv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's servers, in this JVM on loopback, holding everything in memory.
 *
 * <pre>
 *   LocalBackend backend = LocalBackend.start();   // idempotent; one per JVM
 *   ... drive the app ...
 *   backend.user("14155550100"), backend.conversations(), backend.messages(), backend.routed(),
 *   backend.statuses(), backend.smsRequests(), backend.shortLinks(), backend.inviteVisits(),
 *   backend.amplitudeEvents(), backend.object(bucket, key), backend.requests()  // what it was sent
 *   backend.reset();                               // forget it all between tests
 * </pre>
 *
 * HTTP on ServerEnv.HTTP_PORT serves what the app calls: POST /user, GET /user/{id},
 * GET /notifysenders/{id}?new=, POST /conversation, GET /conversation/{id},
 * POST /conversation/{id}/participantadjustment, GET /conversation/history/{userId},
 * GET /conversation/history/{userId}/received?status=, GET /conversation/statushistory/{userId}/{time},
 * POST /phoneactivitylog, POST /sms, GET /sms/templates/{file} (invite templates), POST
 * /shortener/v1/links (short links; GET /l/{id} redirects), GET /invite (the invite page), POST
 * /amplitude/httpapi (Amplitude's HTTP API) and the bucket store under /s3/{bucket}/{key}.
 *
 * MQTT on ServerEnv.MQTT_PORT is a Moquette broker: a message a device publishes on
 * "popchat/message" is stored and delivered to the other participants' "popchat/device/{id}";
 * statuses pass between devices as published and are kept for the history endpoints. It is
 * Moquette 0.15, which answers a CONNECT on the connection's own thread: 0.16 and 0.17 answer it on
 * another thread and at times drop a connection whose SUBSCRIBE follows its CONNACK at once
 * ("SUBSCRIBE received on already closed connection").
 *
 * Robolectric may load this class once per sandbox: a start() in another class loader first stops
 * the backend the earlier one started (the owner thread, found by name, does it), so the ports
 * have one owner.
 */
public final class LocalBackend {
    private static final String OWNER_THREAD = "localbackend-owner";
    private static final String TIME_PATTERN = "yyyyMMdd'T'HHmmss.SSS'Z'";
    private static final String BROKER_CLIENT_ID = "localbackend";

    private static LocalBackend instance;
    private static Thread owner;

    private HttpServer http;
    private ExecutorService httpExecutor;
    private Server broker;

    private final MessageRouting routing = new MessageRouting(this);
    private final BucketStore buckets = new BucketStore();

    // Guarded by this.
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> conversations = new LinkedHashMap<>();
    private final List<JsonObject> statuses = new ArrayList<>();
    private final List<JsonObject> routed = new ArrayList<>();
    private final List<JsonObject> smsRequests = new ArrayList<>();
    private final Map<String, JsonObject> shortLinks = new LinkedHashMap<>();
    private final List<Map<String, String>> inviteVisits = new ArrayList<>();
    private final List<JsonObject> amplitudeEvents = new ArrayList<>();
    private final List<JsonElement> phoneActivityLogs = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> templates = new LinkedHashMap<>(InviteTemplates.defaults());
    private final Map<String, Integer> failures = new LinkedHashMap<>();

    private LocalBackend() {
    }

    // ---- lifecycle ------------------------------------------------------------------------------

    /** Starts the HTTP server and the MQTT broker unless they run already; returns the backend. */
    public static synchronized LocalBackend start() {
        if (instance != null) {
            return instance;
        }
        stopOtherOwner();
        LocalBackend backend = new LocalBackend();
        try {
            backend.startServers();
        } catch (IOException | RuntimeException e) {
            backend.stopServers();
            throw new IllegalStateException("Local backend could not start on " + ServerEnv.getServerHost(), e);
        }
        instance = backend;
        owner = new Thread(LocalBackend::awaitStop, OWNER_THREAD);
        owner.setDaemon(true);
        owner.start();
        return backend;
    }

    /** The running backend, or null. */
    public static synchronized LocalBackend get() {
        return instance;
    }

    /** Stops both servers; what was stored is dropped. Does nothing when not running. */
    public static synchronized void stop() {
        if (instance == null) {
            return;
        }
        instance.stopServers();
        instance = null;
        if (owner != null && owner != Thread.currentThread()) {
            owner.interrupt();
        }
        owner = null;
    }

    private static void awaitStop() {
        try {
            while (true) {
                Thread.sleep(Long.MAX_VALUE);
            }
        } catch (InterruptedException e) {
            stop();
        }
    }

    /** A backend started by another class loader (another Robolectric sandbox) gives way. */
    private static void stopOtherOwner() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (OWNER_THREAD.equals(thread.getName()) && thread != owner) {
                thread.interrupt();
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void startServers() throws IOException {
        InetAddress host = InetAddress.getByName(ServerEnv.getServerHost());

        Properties config = new Properties();
        config.setProperty("host", host.getHostAddress());
        config.setProperty("port", String.valueOf(ServerEnv.MQTT_PORT));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        // No persistent_store: sessions, subscriptions and queues stay in memory, with no files.
        config.setProperty("netty.mqtt.message_size", String.valueOf(1024 * 1024));
        config.setProperty("immediate_buffer_flush", "true");
        // One interceptor thread, so publishes are routed in the order they arrived.
        config.setProperty("intercept.thread_pool.size", "1");
        broker = new Server();
        broker.startServer(new MemoryConfig(config), Collections.singletonList(routing));

        http = HttpServer.create(new InetSocketAddress(host, ServerEnv.HTTP_PORT), 50);
        httpExecutor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "localbackend-http");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(httpExecutor);
        http.createContext("/", new RestApi(this));
        http.start();
    }

    private void stopServers() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (httpExecutor != null) {
            httpExecutor.shutdownNow();
            httpExecutor = null;
        }
        if (broker != null) {
            try {
                broker.stopServer();
            } catch (RuntimeException ignored) {
                // Stopping is best effort; the ports are freed when the channels close.
            }
            broker = null;
        }
    }

    /** Forgets everything stored, restores the default invite templates and clears failures. */
    public void reset() {
        synchronized (this) {
            users.clear();
            conversations.clear();
            statuses.clear();
            routed.clear();
            smsRequests.clear();
            shortLinks.clear();
            inviteVisits.clear();
            amplitudeEvents.clear();
            phoneActivityLogs.clear();
            requests.clear();
            templates.clear();
            templates.putAll(InviteTemplates.defaults());
            failures.clear();
        }
        routing.clear();
        buckets.clear();
    }

    // ---- what was stored (copies) -----------------------------------------------------------

    /** The user stored under this id (phone number), or null. */
    public synchronized JsonObject user(String userId) {
        JsonObject user = users.get(userId);
        return user == null ? null : user.deepCopy();
    }

    /** The conversation as GET /conversation/{id} answers it, or null. */
    public synchronized JsonObject conversation(String conversationId) {
        JsonObject conversation = conversations.get(conversationId);
        return conversation == null ? null : answer(conversation);
    }

    public synchronized List<JsonObject> conversations() {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject conversation : conversations.values()) {
            result.add(answer(conversation));
        }
        return result;
    }

    /**
     * Every message stored from "popchat/message", as published, plus "recipientStatus" (recipient
     * id to its latest status) and "deleted".
     */
    public List<JsonObject> messages() {
        return routing.all();
    }

    /** Every delivery the backend published: {"topic": ..., "payload": {...}}, in order. */
    public synchronized List<JsonObject> routed() {
        return copies(routed);
    }

    /** Every status seen on the status topics, as published, plus "topic". */
    public synchronized List<JsonObject> statuses() {
        return copies(statuses);
    }

    /** Bodies of POST /sms (SMSBody JSON), plus the "id" they were accepted under. */
    public synchronized List<JsonObject> smsRequests() {
        return copies(smsRequests);
    }

    /** Short links made: {"id", "shortUrl", "destination"}. */
    public synchronized List<JsonObject> shortLinks() {
        return copies(shortLinks.values());
    }

    /** Query parameters of each GET /invite. */
    public synchronized List<Map<String, String>> inviteVisits() {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> visit : inviteVisits) {
            result.add(new LinkedHashMap<>(visit));
        }
        return result;
    }

    /** Amplitude HTTP API events: the event JSON plus "api_key". */
    public synchronized List<JsonObject> amplitudeEvents() {
        return copies(amplitudeEvents);
    }

    /** Bodies of POST /phoneactivitylog. */
    public synchronized List<JsonElement> phoneActivityLogs() {
        List<JsonElement> result = new ArrayList<>();
        for (JsonElement log : phoneActivityLogs) {
            result.add(log.deepCopy());
        }
        return result;
    }

    /** Every HTTP request as "METHOD /path?query", in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The bytes stored in the bucket store, or null. */
    public byte[] object(String bucket, String key) {
        BucketStore.StoredObject object = buckets.get(bucket, key);
        return object == null ? null : object.data.clone();
    }

    // ---- setting up -----------------------------------------------------------------------------

    /** Stores a user (User JSON) as POST /user does; returns it as stored. */
    public JsonObject putUser(String userJson) {
        return saveUser(MessageRouting.parseObject(userJson));
    }

    /** Creates a conversation (Conversation JSON) as POST /conversation does; returns its reply. */
    public JsonObject putConversation(String conversationJson) {
        return createConversation(MessageRouting.parseObject(conversationJson));
    }

    public void putObject(String bucket, String key, byte[] data, String contentType) {
        buckets.put(bucket, key, new BucketStore.StoredObject(data.clone(), contentType, Collections.emptyMap()));
    }

    /** Serves (or replaces) an invite template file, e.g. "group-v7-fr-FR.json". */
    public synchronized void putTemplate(String fileName, String json) {
        templates.put(fileName, json);
    }

    /** Stops serving a template file (GET answers 404). */
    public synchronized void removeTemplate(String fileName) {
        templates.remove(fileName);
    }

    /**
     * HTTP requests with this method ("*" for any) whose path starts with pathPrefix are answered
     * with status (and are not handled) until clearFailures().
     */
    public synchronized void failRequests(String method, String pathPrefix, int status) {
        failures.put(method + " " + pathPrefix, status);
    }

    public synchronized void clearFailures() {
        failures.clear();
    }

    /** Publishes payload on topic through the broker, as another device would. */
    public void publish(String topic, String payload) {
        Server server;
        synchronized (this) {
            server = broker;
            if (topic.startsWith(MessageRouting.DEVICE_TOPIC_PREFIX)) {
                JsonObject delivery = new JsonObject();
                delivery.addProperty("topic", topic);
                delivery.add("payload", parseOrString(payload));
                routed.add(delivery);
            }
        }
        if (server == null) {
            throw new IllegalStateException("Local backend is not running");
        }
        server.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8)))
                .build(), BROKER_CLIENT_ID);
    }

    /**
     * Deletes a stored message: it leaves the history and each recipient is sent the deleted
     * status (1000) on its status topic. Returns false for an unknown message.
     */
    public boolean deleteMessage(String messageId) {
        return routing.delete(messageId);
    }

    // ---- used by the handlers ---------------------------------------------------------------

    MessageRouting routing() {
        return routing;
    }

    BucketStore buckets() {
        return buckets;
    }

    synchronized void recordRequest(String request) {
        requests.add(request);
    }

    synchronized Integer failureFor(String method, String path) {
        for (Map.Entry<String, Integer> failure : failures.entrySet()) {
            int space = failure.getKey().indexOf(' ');
            String failMethod = failure.getKey().substring(0, space);
            if (("*".equals(failMethod) || failMethod.equalsIgnoreCase(method)) && path.startsWith(failure.getKey().substring(space + 1))) {
                return failure.getValue();
            }
        }
        return null;
    }

    /** POST /user: a new user is stored as sent; a known one takes the fields sent. */
    synchronized JsonObject saveUser(JsonObject user) {
        String id = MessageRouting.string(user, "phoneNumber");
        if (MessageRouting.isEmpty(id)) {
            throw new IllegalArgumentException("phoneNumber is required");
        }
        JsonObject stored = users.get(id);
        if (stored == null) {
            stored = new JsonObject();
            users.put(id, stored);
        }
        for (Map.Entry<String, JsonElement> field : user.entrySet()) {
            if (!field.getValue().isJsonNull()) {
                stored.add(field.getKey(), field.getValue().deepCopy());
            }
        }
        return stored.deepCopy();
    }

    /**
     * POST /conversation: a one-to-one conversation between users who have one already answers
     * that one; otherwise the conversation is stored under a new id.
     */
    synchronized JsonObject createConversation(JsonObject request) {
        Set<String> members = participantIds(request);
        if (members.isEmpty()) {
            throw new IllegalArgumentException("participants are required");
        }
        boolean group = request.has("group") && request.get("group").getAsBoolean();
        if (!group) {
            for (JsonObject existing : conversations.values()) {
                boolean existingGroup = existing.has("group") && existing.get("group").getAsBoolean();
                if (!existingGroup && participantIds(existing).equals(members)) {
                    return answer(existing);
                }
            }
        }
        JsonObject stored = request.deepCopy();
        String id = UUID.randomUUID().toString();
        stored.addProperty("conversationId", id);
        if (MessageRouting.isEmpty(MessageRouting.string(stored, "messageTime"))) {
            stored.addProperty("messageTime", formatTime(System.currentTimeMillis()));
        }
        conversations.put(id, stored);
        if (group) {
            tellMembers(stored, "CONVERSATION_CREATED", stored.getAsJsonArray("participants"));
        }
        return answer(stored);
    }

    /**
     * The control message the server sends the members of a group when it is created or members
     * are added (CONVERSATION_CREATED with every participant, PARTICIPANT_ADDED with the added
     * ones), from the actor, routed like a message a device published, but to every participant,
     * the actor's own devices included, and kept for the history.
     */
    private void tellMembers(JsonObject conversation, String type, JsonArray participants) {
        String actor = MessageRouting.string(conversation, "actor");
        if (MessageRouting.isEmpty(actor)) {
            for (JsonElement participant : conversation.getAsJsonArray("participants")) {
                if ("o".equals(MessageRouting.string(participant.getAsJsonObject(), "privilege"))) {
                    actor = MessageRouting.string(participant.getAsJsonObject(), "userId");
                }
            }
        }
        String messageId = UUID.randomUUID().toString();
        JsonObject message = new JsonObject();
        message.addProperty("messageId", messageId);
        message.addProperty("parentMessageId", messageId);
        message.addProperty("conversationId", MessageRouting.string(conversation, "conversationId"));
        message.addProperty("senderId", actor);
        message.addProperty("messageTime", formatTime(System.currentTimeMillis()));
        message.addProperty("status", 0);
        message.addProperty("version", 2);
        message.addProperty("type", type);
        message.addProperty("group", true);
        message.addProperty("actor", actor);
        message.add("name", conversation.get("name"));
        message.add("imageUrl", conversation.get("imageUrl"));
        message.add("participants", participants.deepCopy());
        routing.onMessage(message.toString(), true);
    }

    /**
     * POST /conversation/{id}/participantadjustment: "ADD" (the default) adds the participants sent
     * that are not members yet, "REMOVE" (or "DELETE", "LEAVE") takes them out. Null for an
     * unknown conversation.
     */
    synchronized JsonObject adjustParticipants(String conversationId, JsonObject request) {
        JsonObject stored = conversations.get(conversationId);
        if (stored == null) {
            return null;
        }
        String action = MessageRouting.string(request, "action");
        boolean remove = action != null && (action.equalsIgnoreCase("REMOVE") || action.equalsIgnoreCase("DELETE")
                || action.equalsIgnoreCase("LEAVE"));
        JsonArray participants = stored.has("participants") && stored.get("participants").isJsonArray()
                ? stored.getAsJsonArray("participants") : new JsonArray();
        Set<String> changed = participantIds(request);
        JsonArray result = new JsonArray();
        Set<String> kept = new LinkedHashSet<>();
        for (JsonElement participant : participants) {
            String userId = MessageRouting.string(participant.getAsJsonObject(), "userId");
            if (!(remove && changed.contains(userId))) {
                result.add(participant);
                kept.add(userId);
            }
        }
        if (!remove && request.has("participants")) {
            for (JsonElement participant : request.getAsJsonArray("participants")) {
                String userId = participant.isJsonObject() ? MessageRouting.string(participant.getAsJsonObject(), "userId") : null;
                if (!MessageRouting.isEmpty(userId) && kept.add(userId)) {
                    result.add(participant.deepCopy());
                }
            }
        }
        stored.add("participants", result);
        if (action != null) {
            stored.addProperty("action", action);
        }
        if (request.has("actor")) {
            stored.add("actor", request.get("actor").deepCopy());
        }
        if (!remove && request.has("participants")) {
            tellMembers(stored, "PARTICIPANT_ADDED", request.getAsJsonArray("participants"));
        }
        return answer(stored);
    }

    synchronized Set<String> participantIds(String conversationId) {
        JsonObject conversation = conversations.get(conversationId);
        return conversation == null ? Collections.emptySet() : participantIds(conversation);
    }

    synchronized void recordStatus(String topic, JsonObject status) {
        JsonObject copy = status.deepCopy();
        copy.addProperty("topic", topic);
        statuses.add(copy);
    }

    synchronized String recordSms(JsonObject body) {
        String id = RestApi.newId();
        JsonObject copy = body.deepCopy();
        copy.addProperty("id", id);
        smsRequests.add(copy);
        return id;
    }

    /** A short link under the domain asked for (ServerEnv's when none), served at /l/{id}. */
    synchronized JsonObject createShortLink(JsonObject request) {
        String destination = MessageRouting.string(request, "destination");
        if (MessageRouting.isEmpty(destination)) {
            return null;
        }
        String domain = null;
        if (request.has("domain") && request.get("domain").isJsonObject()) {
            domain = MessageRouting.string(request.getAsJsonObject("domain"), "fullName");
        }
        if (MessageRouting.isEmpty(domain)) {
            domain = ServerEnv.getServerHost() + ":" + ServerEnv.HTTP_PORT;
        }
        String id = RestApi.newId();
        JsonObject link = new JsonObject();
        link.addProperty("id", id);
        link.addProperty("shortUrl", domain + "/l/" + id);
        link.addProperty("destination", destination);
        shortLinks.put(id, link);
        return link.deepCopy();
    }

    synchronized String shortLinkDestination(String id) {
        JsonObject link = shortLinks.get(id);
        return link == null ? null : MessageRouting.string(link, "destination");
    }

    synchronized void recordInviteVisit(Map<String, String> query) {
        inviteVisits.add(new LinkedHashMap<>(query));
    }

    /** Returns false when the event is missing or not a JSON object. */
    synchronized boolean recordAmplitudeEvent(String apiKey, String eventJson) {
        if (eventJson == null) {
            return false;
        }
        JsonObject event;
        try {
            event = MessageRouting.parseObject(eventJson);
        } catch (RuntimeException e) {
            return false;
        }
        event.addProperty("api_key", apiKey);
        amplitudeEvents.add(event);
        return true;
    }

    synchronized void recordPhoneActivity(JsonElement body) {
        phoneActivityLogs.add(body);
    }

    synchronized String template(String fileName) {
        return templates.get(fileName);
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** A stored conversation as the API answers it: participants say whether they are users. */
    private JsonObject answer(JsonObject conversation) {
        JsonObject copy = conversation.deepCopy();
        if (copy.has("participants") && copy.get("participants").isJsonArray()) {
            for (JsonElement participant : copy.getAsJsonArray("participants")) {
                if (participant.isJsonObject()) {
                    String userId = MessageRouting.string(participant.getAsJsonObject(), "userId");
                    participant.getAsJsonObject().addProperty("registered", userId != null && users.containsKey(userId));
                }
            }
        }
        return copy;
    }

    static Set<String> participantIds(JsonObject conversation) {
        Set<String> ids = new LinkedHashSet<>();
        if (conversation.has("participants") && conversation.get("participants").isJsonArray()) {
            for (JsonElement participant : conversation.getAsJsonArray("participants")) {
                if (participant.isJsonObject()) {
                    String userId = MessageRouting.string(participant.getAsJsonObject(), "userId");
                    if (!MessageRouting.isEmpty(userId)) {
                        ids.add(userId);
                    }
                }
            }
        }
        return ids;
    }

    private static List<JsonObject> copies(Iterable<JsonObject> objects) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject object : objects) {
            result.add(object.deepCopy());
        }
        return result;
    }

    private static JsonElement parseOrString(String payload) {
        try {
            return new com.google.gson.JsonParser().parse(payload);
        } catch (RuntimeException e) {
            return new com.google.gson.JsonPrimitive(payload);
        }
    }

    /** Server time in the app's timestamp form, e.g. "20240131T235959.123Z" (UTC). */
    static String formatTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Epoch milliseconds (what the app sends) or the app's timestamp form. */
    static long parseTime(String time) {
        if (time.matches("-?\\d+")) {
            return Long.parseLong(time);
        }
        SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(time).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad time " + time);
        }
    }
}
