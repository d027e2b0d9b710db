package com.zalnorex.livepsychic.signaling;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.zalnorex.livepsychic.backend.Backend;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the live-stream signaling server (stubs/signaling): the one-to-many WebSocket
 * protocol that the app's LiveStreamConnectionManager speaks, served on a free local port at
 * ws://127.0.0.1:PORT/one2many?psychicId=ID&user-access-token=TOKEN. It runs next to the backend
 * replacement and shares its state: an advisor is live while their "liveStream" (psychics) is
 * true, and the token names a session user of the backend (an empty or unknown token watches
 * without chatting).
 *
 * Per viewer socket: after "tracking" it sends "readyToView" (or "error" when the advisor is not
 * live); it answers the "viewer" offer with "viewerResponse" (accepted, with an SDP answer that
 * sends the stream's audio and video, or rejected) and its own "iceCandidate"; it takes the
 * viewer's "onIceCandidate" candidates for the stream's endpoint. Per stream it keeps the public
 * chat ("getPublicMessageList" gives "publicMessageList"; "sendPublicMessage" from a logged-in
 * viewer reaches every socket of the stream as "newPublicMessage") and the number of viewers
 * watching ("viewCountChanged" to all of them on each change, and on "updateViewCount").
 * "updateAccessToken" changes the socket's user. A client blocked by the advisor, or who blocked
 * them ("blockedClients", "blocks"), can't post. When a stream stops (its "liveStream" turns false,
 * through {@link #stopStream} or any backend endpoint) every viewer is told "stopCommunication";
 * {@link #startStream} starts a stream with an empty chat.
 */
public class SignalingServer extends WebSocketServer implements Closeable {

    private static final Random RANDOM = new Random();

    /** One viewer socket. */
    private static final class Viewer {
        final int psychicId;
        JsonObject user;
        JsonObject userAgent;
        boolean watching;
        final List<JsonObject> candidates = new ArrayList<>();

        Viewer(int psychicId, JsonObject user) {
            this.psychicId = psychicId;
            this.user = user;
        }
    }

    private final Backend backend;
    private final CountDownLatch started = new CountDownLatch(1);
    private final Map<WebSocket, Viewer> viewers = new HashMap<>();
    private final Map<Integer, List<JsonObject>> chats = new HashMap<>();
    private final ScheduledExecutorService watcher = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling-watcher");
        thread.setDaemon(true);
        return thread;
    });
    private int nextMessageId = 1;

    private SignalingServer(Backend backend) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.backend = backend;
        setReuseAddr(true);
        setDaemon(true);
    }

    /** Starts a signaling server on a free local port, sharing the backend's advisors and sessions. */
    public static SignalingServer start(Backend backend) throws IOException {
        SignalingServer server = new SignalingServer(backend);
        server.start();
        try {
            if (!server.started.await(10, TimeUnit.SECONDS)) {
                throw new IOException("signaling server did not start");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        server.watcher.scheduleWithFixedDelay(server::stopEndedStreams, 200, 200, TimeUnit.MILLISECONDS);
        return server;
    }

    /** The address the app connects to (without the query). */
    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/one2many";
    }

    /** The advisor goes live: viewers may connect, and the stream's chat starts empty. */
    public void startStream(int psychicId) {
        setLive(psychicId, true);
        synchronized (this) {
            chats.remove(psychicId);
        }
    }

    /** The advisor stops the stream: every viewer of it is told so. */
    public void stopStream(int psychicId) {
        setLive(psychicId, false);
        tellStopped(psychicId);
    }

    private void tellStopped(int psychicId) {
        List<WebSocket> sockets;
        synchronized (this) {
            sockets = socketsOf(psychicId);
            for (WebSocket socket : sockets) {
                viewers.get(socket).watching = false;
            }
        }
        JsonObject stop = message("stopCommunication");
        for (WebSocket socket : sockets) {
            send(socket, stop);
        }
    }

    /** Tells the viewers of each watched stream whose advisor is no longer live. */
    private void stopEndedStreams() {
        List<Integer> watched = new ArrayList<>();
        synchronized (this) {
            for (Viewer viewer : viewers.values()) {
                if (viewer.watching && !watched.contains(viewer.psychicId)) {
                    watched.add(viewer.psychicId);
                }
            }
        }
        for (int psychicId : watched) {
            if (!isLive(psychicId)) {
                tellStopped(psychicId);
            }
        }
    }

    /** How many viewers watch the advisor's stream now. */
    public synchronized int viewCount(int psychicId) {
        int count = 0;
        for (Viewer viewer : viewers.values()) {
            if (viewer.psychicId == psychicId && viewer.watching) {
                count++;
            }
        }
        return count;
    }

    /** Adds a message from the user (a backend "users" entry) to the stream's public chat. */
    public void postPublicMessage(int psychicId, JsonObject user, String text) {
        JsonObject chatMessage = new JsonObject();
        List<WebSocket> sockets;
        synchronized (this) {
            chatMessage.addProperty("id", nextMessageId++);
            chatMessage.addProperty("userId", user.get("id").getAsInt());
            chatMessage.addProperty("name", user.get("name").getAsString());
            chatMessage.addProperty("userType", user.get("type").getAsString());
            chatMessage.addProperty("message", text);
            chatMessage.addProperty("createdAt", System.currentTimeMillis());
            chats.computeIfAbsent(psychicId, id -> new ArrayList<>()).add(chatMessage);
            sockets = socketsOf(psychicId);
        }
        JsonObject out = message("newPublicMessage");
        out.add("message", chatMessage);
        for (WebSocket socket : sockets) {
            send(socket, out);
        }
    }

    @Override
    public void close() {
        watcher.shutdownNow();
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        Map<String, String> query = query(uri.getRawQuery());
        int psychicId = 0;
        try {
            psychicId = Integer.parseInt(query.getOrDefault("psychicId", "0"));
        } catch (NumberFormatException e) {
            // stays 0: no such advisor
        }
        if (!"/one2many".equals(uri.getPath()) || psychic(psychicId) == null) {
            JsonObject error = message("error");
            error.addProperty("message", "No such stream");
            send(socket, error);
            socket.close();
            return;
        }
        synchronized (this) {
            viewers.put(socket, new Viewer(psychicId, userFor(query.get("user-access-token"))));
        }
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Viewer viewer;
        synchronized (this) {
            viewer = viewers.remove(socket);
        }
        if (viewer != null && viewer.watching) {
            sendViewCount(viewer.psychicId);
        }
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        Viewer viewer;
        JsonObject in;
        synchronized (this) {
            viewer = viewers.get(socket);
        }
        try {
            in = JsonParser.parseString(text).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            return;
        }
        if (viewer == null || !in.has("id")) {
            return;
        }
        switch (in.get("id").getAsString()) {
            case "tracking":
                tracking(socket, viewer, in);
                break;
            case "viewer":
                viewer(socket, viewer, in);
                break;
            case "onIceCandidate":
                synchronized (this) {
                    if (in.has("candidate") && in.get("candidate").isJsonObject()) {
                        viewer.candidates.add(in.getAsJsonObject("candidate"));
                    }
                }
                break;
            case "getPublicMessageList":
                send(socket, messageList(viewer.psychicId));
                break;
            case "updateViewCount":
                send(socket, viewCountMessage(viewer.psychicId));
                break;
            case "sendPublicMessage": {
                String chatText = in.has("message") ? in.get("message").getAsString() : "";
                JsonObject user;
                synchronized (this) {
                    user = viewer.user;
                }
                // Only a logged-in viewer of a live stream chats; empty text is dropped.
                if (user != null && !chatText.trim().isEmpty() && isLive(viewer.psychicId) && !isBlocked(user, viewer.psychicId)) {
                    postPublicMessage(viewer.psychicId, user, chatText);
                }
                break;
            }
            case "updateAccessToken":
                JsonObject user = userFor(in.has("userAccessToken") ? in.get("userAccessToken").getAsString() : null);
                synchronized (this) {
                    viewer.user = user;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        e.printStackTrace();
    }

    private void tracking(WebSocket socket, Viewer viewer, JsonObject in) {
        synchronized (this) {
            try {
                viewer.userAgent = JsonParser.parseString(in.get("userAgent").getAsString()).getAsJsonObject();
            } catch (RuntimeException e) {
                viewer.userAgent = new JsonObject();
            }
        }
        if (isLive(viewer.psychicId)) {
            send(socket, message("readyToView"));
        } else {
            JsonObject error = message("error");
            error.addProperty("message", psychic(viewer.psychicId).get("name").getAsString() + " is not live now.");
            send(socket, error);
        }
    }

    private void viewer(WebSocket socket, Viewer viewer, JsonObject in) {
        String offer = in.has("sdpOffer") ? in.get("sdpOffer").getAsString() : "";
        JsonObject response = message("viewerResponse");
        String answer = isLive(viewer.psychicId) ? answer(offer, viewer.psychicId) : null;
        if (answer == null) {
            response.addProperty("response", "rejected");
            response.addProperty("message", isLive(viewer.psychicId) ? "The offer asks for no media" : "The stream is not live");
            send(socket, response);
            return;
        }
        response.addProperty("response", "accepted");
        response.addProperty("sdpAnswer", answer);
        synchronized (this) {
            viewer.watching = true;
        }
        send(socket, response);

        JsonObject candidate = new JsonObject();
        candidate.addProperty("candidate", "candidate:" + (1 + RANDOM.nextInt(999999)) + " 1 udp 2122260223 127.0.0.1 "
                + (40000 + RANDOM.nextInt(10000)) + " typ host generation 0");
        candidate.addProperty("sdpMid", firstMid(answer));
        candidate.addProperty("sdpMLineIndex", 0);
        JsonObject iceCandidate = message("iceCandidate");
        iceCandidate.add("candidate", candidate);
        send(socket, iceCandidate);

        send(socket, messageList(viewer.psychicId));
        sendViewCount(viewer.psychicId);
    }

    /**
     * The stream's answer to a receive-only offer: each audio or video section the offer receives
     * is answered sendonly with the stream's track, the rest inactive; null if nothing is received.
     */
    private static String answer(String offer, int psychicId) {
        StringBuilder sections = new StringBuilder();
        List<String> mids = new ArrayList<>();
        String ufrag = token(8);
        String pwd = token(24);
        boolean sends = false;
        for (String section : offer.split("(?=m=)")) {
            if (!section.startsWith("m=")) {
                continue;
            }
            String[] mLine = section.split("\r?\n")[0].split(" ");
            String kind = mLine[0].substring(2);
            String payload = mLine.length > 3 ? mLine[3] : "0";
            String mid = attribute(section, "a=mid:");
            if (mid == null) {
                mid = String.valueOf(mids.size());
            }
            mids.add(mid);
            boolean receives = !section.contains("a=sendonly") && !section.contains("a=inactive")
                    && (kind.equals("audio") || kind.equals("video"));
            sends |= receives;
            sections.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(payload).append("\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=ice-pwd:").append(pwd).append("\r\n")
                    .append("a=mid:").append(mid).append("\r\n")
                    .append(receives ? "a=sendonly\r\n" : "a=inactive\r\n")
                    .append("a=rtcp-mux\r\n");
            String rtpmap = attribute(section, "a=rtpmap:" + payload + " ");
            if (rtpmap != null) {
                sections.append("a=rtpmap:").append(payload).append(' ').append(rtpmap).append("\r\n");
            }
            if (receives) {
                sections.append("a=msid:stream").append(psychicId).append(' ').append(kind).append(psychicId).append("\r\n");
                if (kind.equals("video")) {
                    sections.append("a=framesize:").append(payload).append(" 1280-720\r\n");
                }
            }
        }
        if (!sends) {
            return null;
        }
        return "v=0\r\n"
                + "o=- " + Math.abs(RANDOM.nextLong()) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE " + String.join(" ", mids) + "\r\n"
                + "a=msid-semantic: WMS stream" + psychicId + "\r\n"
                + sections;
    }

    private JsonObject messageList(int psychicId) {
        JsonArray items = new JsonArray();
        synchronized (this) {
            for (JsonObject chatMessage : chats.getOrDefault(psychicId, Collections.emptyList())) {
                items.add(chatMessage.deepCopy());
            }
        }
        JsonObject list = message("publicMessageList");
        list.add("items", items);
        return list;
    }

    private JsonObject viewCountMessage(int psychicId) {
        JsonObject count = message("viewCountChanged");
        count.addProperty("viewCount", viewCount(psychicId));
        return count;
    }

    private void sendViewCount(int psychicId) {
        List<WebSocket> sockets;
        synchronized (this) {
            sockets = socketsOf(psychicId);
        }
        JsonObject count = viewCountMessage(psychicId);
        for (WebSocket socket : sockets) {
            send(socket, count);
        }
    }

    private List<WebSocket> socketsOf(int psychicId) {
        List<WebSocket> sockets = new ArrayList<>();
        for (Map.Entry<WebSocket, Viewer> entry : viewers.entrySet()) {
            if (entry.getValue().psychicId == psychicId) {
                sockets.add(entry.getKey());
            }
        }
        return sockets;
    }

    private JsonObject psychic(int psychicId) {
        synchronized (backend) {
            return backend.byId("psychics", psychicId);
        }
    }

    private boolean isLive(int psychicId) {
        synchronized (backend) {
            JsonObject psychic = backend.byId("psychics", psychicId);
            return psychic != null && psychic.has("liveStream") && psychic.get("liveStream").getAsBoolean();
        }
    }

    /** Whether the advisor blocked this client, or the client blocked the advisor. */
    private boolean isBlocked(JsonObject user, int psychicId) {
        int userId = user.get("id").getAsInt();
        synchronized (backend) {
            for (String list : new String[]{"blockedClients", "blocks"}) {
                for (JsonElement element : backend.list(list)) {
                    JsonObject pair = element.getAsJsonObject();
                    if (pair.get("userId").getAsInt() == userId && pair.get("psychicId").getAsInt() == psychicId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void setLive(int psychicId, boolean live) {
        synchronized (backend) {
            JsonObject psychic = backend.byId("psychics", psychicId);
            if (psychic == null) {
                throw new IllegalArgumentException("No advisor " + psychicId);
            }
            psychic.addProperty("liveStream", live);
        }
    }

    /** The backend user of the access token, or null for none or an unknown one. */
    private JsonObject userFor(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("accessToken", token);
        try {
            synchronized (backend) {
                return backend.user(fields);
            }
        } catch (Backend.HttpError e) {
            return null;
        }
    }

    private static void send(WebSocket socket, JsonObject message) {
        if (socket.isOpen()) {
            socket.send(message.toString());
        }
    }

    private static JsonObject message(String id) {
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        return message;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String firstMid(String sdp) {
        String mid = attribute(sdp, "a=mid:");
        return mid == null ? "0" : mid;
    }

    private static String attribute(String sdp, String prefix) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return builder.toString();
    }
}
