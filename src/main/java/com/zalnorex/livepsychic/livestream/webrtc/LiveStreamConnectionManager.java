/*
 * Runs the viewer side of live streams, one per integer psychicId, through a single shared
 * instance that pairs a WebSocket signaling connection with a WebRTC peer connection for each id.
 * preConnect opens the socket, which sends tracking info once open. A server "readyToView" makes
 * startView build a peer connection and generateOffer send an SDP offer. An accepted
 * "viewerResponse" supplies the answer, ICE candidates flow both ways, and incoming tracks reach
 * RemoteStreamListeners along with chat messages and view counts. Peer-connection work is queued
 * on one single-thread executor, remote SDP and candidates are applied on the UI thread, and all
 * state sits in per-id concurrent maps that disconnect and disconnectAllConnection tear down.
 */
package com.zalnorex.livepsychic.livestream.webrtc;

import android.os.Build;
import android.util.Log;

import com.google.common.base.Strings;
import com.zalnorex.livepsychic.R;
import com.zalnorex.livepsychic.livestream.LiveStreamingChatMessage;
import com.zalnorex.livepsychic.livestream.RxScheduler;
import com.zalnorex.livepsychic.shared.App;
import com.zalnorex.livepsychic.shared.UserPreferences;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * Reached only through getInstance, so every caller shares the same maps, listeners, factory and
 * executor.
 */
public class LiveStreamConnectionManager {
    /**
     * Device id from the most recent preConnect call, shared by all ids; sendTrackingInfo sends it
     * whenever any socket opens.
     */
    private String androidId;
    /**
     * Null until the first getPeerConnectionFactory call, which also creates sdpConstraints and
     * pcConstraints.
     */
    private PeerConnectionFactory peerConnectionFactory;
    /**
     * Offer constraints asking to receive audio and video; null until getPeerConnectionFactory has
     * run.
     */
    private MediaConstraints sdpConstraints;
    private static final String TAG = "LiveStreamConnectionManager";
    /** System property that points the viewer at another signaling server than the one in the resources. */
    public static final String SIGNALING_URL_PROPERTY = "livepsychic.signaling.url";
    private static final LiveStreamConnectionManager instance = new LiveStreamConnectionManager();
    /**
     * Empty constraints passed to every createPeerConnection call; created together with the
     * factory.
     */
    private MediaConstraints pcConstraints;
    /**
     * A key here means a signaling socket for the id is open or opening; preConnect uses it to
     * refuse a second socket for the same id.
     */
    private final Map<Integer, WebSocketClient> webSocketClientMap = new ConcurrentHashMap<>();
    /**
     * Filled by startView, emptied by disconnect and disconnectAllConnection; every SDP and
     * candidate step looks the id up here and skips it when absent.
     */
    private final Map<Integer, PeerConnection> peerConnectionMap = new ConcurrentHashMap<>();
    private final Map<Integer, VideoTrack> videoTrackMap = new ConcurrentHashMap<>();
    private final Map<Integer, AudioTrack> audioTrackMap = new ConcurrentHashMap<>();
    /**
     * Only the keys matter: disconnect stores true, isDisconnected checks presence, and only
     * disconnectAllConnection clears it, so a new preConnect does not unmark an id.
     */
    private final Map<Integer, Boolean> streamEndedMap = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> enabledAudioMap = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so listeners can add or remove themselves from inside a callback while the
     * list is being iterated.
     */
    private final List<RemoteStreamListener> remoteStreamListeners = new CopyOnWriteArrayList<>();
    /**
     * False only while disconnectAllConnection runs, so a disconnect during that span skips the
     * onDisconnected callbacks.
     */
    private boolean triggerDisconnectEvent = true;
    /**
     * One EGL context shared by the encoder and decoder factories and handed to renderers through
     * getEglBaseContext.
     */
    private final EglBase rootEglBase = EglBase.create();
    /**
     * One thread, so create, offer and dispose tasks run one at a time in the order they were
     * queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Each callback runs on whatever thread raised the event, such as the socket's read thread or
     * a WebRTC callback thread; nothing here posts it to the UI thread.
     */
    public interface RemoteStreamListener {
        void onDisconnected(int psychicId);

        void onGotRemoteStream(VideoTrack videoTrack, int psychicId);

        void onNewPublicMessage(LiveStreamingChatMessage message, int psychicId);

        void onReceivedPublicMessageList(List<LiveStreamingChatMessage> messages, int psychicId);

        void onViewCountChanged(int viewCount, int psychicId);
    }

    public void destroyConnectFactory() {
    }

    private LiveStreamConnectionManager() {
    }

    public static LiveStreamConnectionManager getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return this.executor;
    }

    /**
     * Builds a fresh configuration on each call, listing STUN servers only.
     */
    public PeerConnection.RTCConfiguration getRtcConfiguration() {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun3.l.google.com:19302").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun4.l.google.com:19302").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.ekiga.net").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.ideasip.com").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.schlund.de").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.stunprotocol.org:3478").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.voiparound.com").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.voipbuster.com").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.voipstunt.com").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.voxgratia.org").createIceServer());
        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);
        // With TCP candidates disabled only UDP candidates are gathered; max bundle plus required
        // RTCP mux put all media on one transport. A pool size of 0 means gathering starts only
        // once setLocalDescription runs, and unified plan makes onAddTrack fire per track.
        rtcConfiguration.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        rtcConfiguration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfiguration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfiguration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfiguration.iceCandidatePoolSize = 0;
        rtcConfiguration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        return rtcConfiguration;
    }

    /**
     * The first call builds the factory and both constraint sets; later calls return the same
     * factory.
     */
    public PeerConnectionFactory getPeerConnectionFactory() {
        if (this.peerConnectionFactory == null) {
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.disableNetworkMonitor = true;
            // The two flags turn on the Intel VP8 encoder and H.264 high profile in the library's
            // default encoder factory.
            DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(this.rootEglBase.getEglBaseContext(), true, true);
            DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(this.rootEglBase.getEglBaseContext());
            this.peerConnectionFactory = PeerConnectionFactory.builder().setOptions(options).setVideoEncoderFactory(defaultVideoEncoderFactory).setVideoDecoderFactory(defaultVideoDecoderFactory).createPeerConnectionFactory();
            this.sdpConstraints = new MediaConstraints();
            this.pcConstraints = new MediaConstraints();
            this.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            this.sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }
        return this.peerConnectionFactory;
    }

    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        // Going through getPeerConnectionFactory guarantees pcConstraints exists before use; the
        // library returns null when creation fails, which startView checks.
        return getPeerConnectionFactory().createPeerConnection(getRtcConfiguration(), this.pcConstraints, observer);
    }

    public EglBase.Context getEglBaseContext() {
        return this.rootEglBase.getEglBaseContext();
    }

    /**
     * Null before the factory is built; generateOffer reads it only after startView has created a
     * peer connection, so it is set by then.
     */
    public MediaConstraints getSdpConstraints() {
        return this.sdpConstraints;
    }

    /** The signaling server's address: the string resource, or the system property when set. */
    private static String signalingUrl() {
        // The default argument is evaluated on every call, so the resource is read even when the
        // property is set, and App's context must already exist.
        return System.getProperty(SIGNALING_URL_PROPERTY, App.getContext().getString(R.string.live_stream_signaling_url));
    }

    public void preConnect(final int psychicId, String androidId, UserPreferences userPreferences) {
        // Stored before the early return, so even a repeat call for an already connected id
        // replaces the device id.
        this.androidId = androidId;
        if (this.webSocketClientMap.containsKey(psychicId)) {
            return;
        }
        try {
            // Non-users connect with an empty token. For example, psychicId 42 and token abc give
            // the base URL followed by ?psychicId=42&user-access-token=abc.
            String accessToken = userPreferences.isUser() ? userPreferences.restoreAccessToken() : "";
            URI uri = new URI(String.format(signalingUrl() + "?psychicId=%d&user-access-token=%s", psychicId, accessToken));
            WebSocketClient webSocketClient = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    // Tracking info is the first message the viewer sends on a new socket.
                    LiveStreamConnectionManager.this.sendTrackingInfo(psychicId);
                }

                @Override
                public void onMessage(String message) {
                    try {
                        JSONObject json = new JSONObject(message);
                        // A message without "id" throws JSONException, which is logged and the
                        // message dropped; unknown ids fall to default and are ignored.
                        switch (json.getString("id")) {
                            case "viewerResponse":
                                String response = json.getString("response");
                                // Anything other than a case-insensitive "accepted", including an
                                // empty value, ends the stream.
                                if (Strings.isNullOrEmpty(response) || !response.equalsIgnoreCase("accepted")) {
                                    LiveStreamConnectionManager.this.disconnect(psychicId);
                                    return;
                                } else {
                                    // The answer to the offer sent by sendOfferSdp; it is applied
                                    // on the UI thread by onRemoteDescription.
                                    LiveStreamConnectionManager.this.onRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, json.getString("sdpAnswer")), psychicId);
                                    return;
                                }
                            case "readyToView":
                                // No peer connection exists before this message, so candidates or
                                // answers arriving earlier are dropped.
                                LiveStreamConnectionManager.this.startView(psychicId);
                                return;
                            case "error":
                            case "stopCommunication":
                                LiveStreamConnectionManager.this.disconnect(psychicId);
                                return;
                            case "iceCandidate":
                                JSONObject candidate = json.getJSONObject("candidate");
                                LiveStreamConnectionManager.this.onRemoteIceCandidate(new IceCandidate(candidate.getString("sdpMid"), candidate.getInt("sdpMLineIndex"), candidate.getString("candidate")), psychicId);
                                return;
                            case "newPublicMessage":
                                LiveStreamConnectionManager.this.onNewPublicMessage(new LiveStreamingChatMessage(json.getJSONObject("message")), psychicId);
                                return;
                            case "publicMessageList":
                                // Messages keep the server's array order.
                                List<LiveStreamingChatMessage> messages = new ArrayList<>();
                                JSONArray items = json.getJSONArray("items");
                                for (int i = 0; i < items.length(); i++) {
                                    messages.add(new LiveStreamingChatMessage(items.getJSONObject(i)));
                                }
                                LiveStreamConnectionManager.this.onReceivedPublicMessageList(messages, psychicId);
                                return;
                            case "viewCountChanged":
                                LiveStreamConnectionManager.this.onViewCountChanged(json.getInt("viewCount"), psychicId);
                                return;
                            default:
                                return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    // disconnect and disconnectAllConnection close the socket, which calls back
                    // here. Only the socket still stored for the id ends the stream, so a late
                    // close of a dropped socket does not end a newer connection.
                    if (LiveStreamConnectionManager.this.webSocketClientMap.get(psychicId) == this) {
                        LiveStreamConnectionManager.this.disconnect(psychicId);
                    }
                }

                @Override
                public void onError(Exception exc) {
                    exc.printStackTrace();
                    LiveStreamConnectionManager.this.disconnect(psychicId);
                }
            };
            // connect returns before the handshake completes; isConnecting reports true from the
            // moment the socket is stored.
            webSocketClient.connect();
            this.webSocketClientMap.put(psychicId, webSocketClient);
        } catch (URISyntaxException unused) {
            // A malformed address still marks the id ended and notifies listeners, even though no
            // socket was stored.
            disconnect(psychicId);
        }
    }

    /**
     * Fans the count out to every listener; the three forwarding helpers share this pattern and do
     * no thread switching.
     */
    private void onViewCountChanged(int viewCount, int psychicId) {
        for (RemoteStreamListener remoteStreamListener : this.remoteStreamListeners) {
            if (remoteStreamListener != null) {
                remoteStreamListener.onViewCountChanged(viewCount, psychicId);
            }
        }
    }

    private void onNewPublicMessage(LiveStreamingChatMessage message, int psychicId) {
        for (RemoteStreamListener remoteStreamListener : this.remoteStreamListeners) {
            if (remoteStreamListener != null) {
                remoteStreamListener.onNewPublicMessage(message, psychicId);
            }
        }
    }

    private void onReceivedPublicMessageList(List<LiveStreamingChatMessage> messages, int psychicId) {
        for (RemoteStreamListener remoteStreamListener : this.remoteStreamListeners) {
            if (remoteStreamListener != null) {
                remoteStreamListener.onReceivedPublicMessageList(messages, psychicId);
            }
        }
    }

    public void disconnect(final int psychicId) {
        // Marking the id ended and notifying listeners happen at once on the calling thread; only
        // the teardown is deferred.
        Log.d(TAG, "disconnect: " + psychicId);
        this.streamEndedMap.put(psychicId, true);
        // Skipped while disconnectAllConnection has the flag cleared.
        if (this.remoteStreamListeners.size() > 0 && this.triggerDisconnectEvent) {
            for (RemoteStreamListener remoteStreamListener : this.remoteStreamListeners) {
                if (remoteStreamListener != null) {
                    remoteStreamListener.onDisconnected(psychicId);
                }
            }
        }
        // Queued behind any pending startView or generateOffer task for the id, so a connection
        // created by those tasks is disposed afterwards rather than left behind.
        getExecutor().execute(() -> {
            if (this.peerConnectionMap.containsKey(psychicId) && this.peerConnectionMap.get(psychicId) != null) {
                try {
                    // An IllegalStateException from dispose is ignored so the map entries are
                    // still removed.
                    this.peerConnectionMap.get(psychicId).dispose();
                } catch (IllegalStateException unused) {
                }
                this.peerConnectionMap.remove(psychicId);
                this.videoTrackMap.remove(psychicId);
                this.audioTrackMap.remove(psychicId);
            }
            if (this.webSocketClientMap.containsKey(psychicId) && this.webSocketClientMap.get(psychicId) != null) {
                // close is called only on an open socket, but the entry is removed either way.
                if (this.webSocketClientMap.get(psychicId).isOpen()) {
                    this.webSocketClientMap.get(psychicId).close();
                }
                this.webSocketClientMap.remove(psychicId);
            }
        });
    }

    private void startView(final int psychicId) {
        // Runs on the executor so creation is ordered with offers and disposal.
        getExecutor().execute(() -> {
            CustomPeerConnectionObserver customPeerConnectionObserver = new CustomPeerConnectionObserver("localPeerCreation", psychicId) {
                @Override
                public void onIceCandidate(IceCandidate iceCandidate) {
                    super.onIceCandidate(iceCandidate);
                    // Each gathered local candidate goes straight to the server; it is dropped by
                    // sendMessage if the socket is no longer open.
                    LiveStreamConnectionManager.this.sendLocalIceCandidate(iceCandidate, getPsychicId());
                }

                @Override
                public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreamArr) {
                    super.onAddTrack(rtpReceiver, mediaStreamArr);
                    if (mediaStreamArr != null) {
                        for (MediaStream mediaStream : mediaStreamArr) {
                            LiveStreamConnectionManager.this.gotRemoteStream(mediaStream, getPsychicId());
                        }
                    }
                }
            };
            PeerConnection peerConnection = createPeerConnection(customPeerConnectionObserver);
            // The concurrent map holds no null: a connection that could not be created is left
            // out, and generateOffer then skips the id as it skipped a null one.
            if (peerConnection != null) {
                this.peerConnectionMap.put(psychicId, peerConnection);
            }
            // Queues a further task rather than calling createOffer here, so the offer is made
            // after this task finishes.
            generateOffer(psychicId);
        });
    }

    private void generateOffer(final int psychicId) {
        // Skips the id when no connection was stored, for example after a failed creation or a
        // disconnect.
        getExecutor().execute(() -> {
            if (this.peerConnectionMap.containsKey(psychicId) && this.peerConnectionMap.get(psychicId) != null) {
                this.peerConnectionMap.get(psychicId).createOffer(new CustomSdpObserver("localCreateOffer") {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        // Runs on a WebRTC callback thread, not the executor.
                        super.onCreateSuccess(sessionDescription);
                        // disconnect may have removed the connection while the offer was created.
                        if (!LiveStreamConnectionManager.this.peerConnectionMap.containsKey(psychicId)) {
                            return;
                        }
                        // Setting the local description starts ICE gathering, since the candidate
                        // pool size is 0.
                        LiveStreamConnectionManager.this.peerConnectionMap.get(psychicId).setLocalDescription(new CustomSdpObserver("localSetLocal"), sessionDescription);
                        // Sent as a "viewer" message; the server's "viewerResponse" carries the
                        // answer.
                        LiveStreamConnectionManager.this.sendOfferSdp(sessionDescription, psychicId);
                    }
                }, getInstance().getSdpConstraints());
            }
        });
    }

    /**
     * Streams with no video track are ignored, audio included. Only the first video and first
     * audio track are kept, and with unified plan a stream carrying both can arrive here twice,
     * overwriting the maps and notifying listeners each time.
     */
    private void gotRemoteStream(MediaStream mediaStream, int psychicId) {
        if (mediaStream.videoTracks.size() >= 1) {
            VideoTrack videoTrack = mediaStream.videoTracks.get(0);
            this.videoTrackMap.put(psychicId, videoTrack);
            if (mediaStream.audioTracks.size() >= 1) {
                AudioTrack audioTrack = mediaStream.audioTracks.get(0);
                // Audio plays as soon as it arrives; listeners receive only the video track and
                // read audio state through isAudioEnabled.
                audioTrack.setEnabled(true);
                this.audioTrackMap.put(psychicId, audioTrack);
            }
            for (RemoteStreamListener remoteStreamListener : this.remoteStreamListeners) {
                if (remoteStreamListener != null) {
                    remoteStreamListener.onGotRemoteStream(videoTrack, psychicId);
                }
            }
        }
    }

    private void onRemoteIceCandidate(final IceCandidate iceCandidate, final int psychicId) {
        // Applied on the UI thread; a candidate for an id with no peer connection is dropped, not
        // queued.
        RxScheduler.runOnUi(o -> {
            if (this.peerConnectionMap.containsKey(psychicId) && this.peerConnectionMap.get(psychicId) != null) {
                this.peerConnectionMap.get(psychicId).addIceCandidate(iceCandidate);
            }
        });
    }

    private void onRemoteDescription(final SessionDescription sessionDescription, final int psychicId) {
        // Dropped the same way if the connection is gone, such as after a disconnect.
        RxScheduler.runOnUi(o -> {
            if (this.peerConnectionMap.containsKey(psychicId) && this.peerConnectionMap.get(psychicId) != null) {
                this.peerConnectionMap.get(psychicId).setRemoteDescription(new CustomSdpObserver("remoteSdp"), sessionDescription);
            }
        });
    }

    private void sendLocalIceCandidate(IceCandidate iceCandidate, int psychicId) {
        try {
            JSONObject message = new JSONObject();
            // The outgoing id is "onIceCandidate", while incoming candidates arrive under
            // "iceCandidate" with the same three candidate fields.
            message.put("id", "onIceCandidate");
            JSONObject candidate = new JSONObject();
            candidate.put("candidate", iceCandidate.sdp);
            candidate.put("sdpMid", iceCandidate.sdpMid);
            candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            message.put("candidate", candidate);
            sendMessage(message.toString(), psychicId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendOfferSdp(SessionDescription sessionDescription, int psychicId) {
        try {
            JSONObject message = new JSONObject();
            message.put("id", "viewer");
            message.put("sdpOffer", sessionDescription.description);
            sendMessage(message.toString(), psychicId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendTrackingInfo(int psychicId) {
        try {
            JSONObject message = new JSONObject();
            message.put("id", "tracking");
            message.put("source", "Android");
            JSONObject userAgent = new JSONObject();
            userAgent.put("device_id", this.androidId);
            userAgent.put("device_name", Build.BRAND);
            userAgent.put("device_model", Build.MODEL);
            userAgent.put("app_version_name", "19.4");
            userAgent.put("app_version_code", 179);
            // userAgent is sent as a JSON string nested inside the message, not as an object; the
            // version name and code are literal values.
            message.put("userAgent", userAgent.toString());
            sendMessage(message.toString(), psychicId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only on an open socket for the id; otherwise the message is silently dropped, with no
     * queue or retry.
     */
    private void sendMessage(String message, int psychicId) {
        if (this.webSocketClientMap.containsKey(psychicId) && this.webSocketClientMap.get(psychicId) != null && this.webSocketClientMap.get(psychicId).isOpen()) {
            this.webSocketClientMap.get(psychicId).send(message);
        }
    }

    /**
     * The replies arrive later as "publicMessageList" and "viewCountChanged" and reach listeners
     * through onMessage.
     */
    public void reloadData(int psychicId) {
        try {
            JSONObject messageListRequest = new JSONObject();
            messageListRequest.put("id", "getPublicMessageList");
            sendMessage(messageListRequest.toString(), psychicId);
            JSONObject viewCountRequest = new JSONObject();
            viewCountRequest.put("id", "updateViewCount");
            sendMessage(viewCountRequest.toString(), psychicId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendNewPublicMessage(String text, int psychicId) {
        try {
            JSONObject message = new JSONObject();
            message.put("id", "sendPublicMessage");
            // With a null text, org.json leaves out the "message" key entirely.
            message.put("message", text);
            sendMessage(message.toString(), psychicId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnecting(int psychicId) {
        // Stays true after disconnect until its queued teardown task removes the entry.
        return this.webSocketClientMap.containsKey(psychicId);
    }

    public void updateSignalingAccessToken(int psychicId, String newAccessToken) {
        // The new token is sent only on a stored, open socket; a later preConnect reads the token
        // from preferences again.
        if (this.webSocketClientMap.containsKey(psychicId)) {
            try {
                JSONObject message = new JSONObject();
                message.put("id", "updateAccessToken");
                message.put("userAccessToken", newAccessToken);
                sendMessage(message.toString(), psychicId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps and listeners are cleared synchronously; only disposal of the peer connections waits on
     * the executor.
     */
    public void disconnectAllConnection() {
        // onClose callbacks from the closes below find their sockets no longer stored and notify
        // no one. Callers must register listeners again after this.
        this.triggerDisconnectEvent = false;
        if (this.webSocketClientMap.size() > 0) {
            for (WebSocketClient webSocketClient : this.webSocketClientMap.values()) {
                if (webSocketClient != null) {
                    // Closed regardless of state, unlike disconnect, which closes only open
                    // sockets.
                    webSocketClient.close();
                }
            }
        }
        if (this.peerConnectionMap.size() > 0) {
            // The task disposes a copy, since the map is cleared below before it runs.
            Map<Integer, PeerConnection> peerConnections = new HashMap<>(this.peerConnectionMap);
            getExecutor().execute(() -> {
                for (Integer psychicId : peerConnections.keySet()) {
                    if (peerConnections.get(psychicId) != null) {
                        try {
                            peerConnections.get(psychicId).dispose();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        // Only if still stored: a connection made for the id since then stays.
                        this.peerConnectionMap.remove(psychicId, peerConnections.get(psychicId));
                    }
                }
            });
        }
        this.webSocketClientMap.clear();
        this.peerConnectionMap.clear();
        this.remoteStreamListeners.clear();
        // Restored here, so later disconnect calls notify again.
        this.triggerDisconnectEvent = true;
        this.videoTrackMap.clear();
        this.audioTrackMap.clear();
        this.streamEndedMap.clear();
    }

    public VideoTrack getVideoTrack(int psychicId) {
        // Null until a stream with video has arrived for the id.
        return this.videoTrackMap.get(psychicId);
    }

    public boolean isAudioEnabled(int psychicId) {
        // False when no audio track arrived or the track is disabled.
        return this.audioTrackMap.containsKey(psychicId) && this.audioTrackMap.get(psychicId) != null && this.audioTrackMap.get(psychicId).enabled();
    }

    public boolean isDisconnected(int psychicId) {
        // True after any disconnect for the id until disconnectAllConnection clears the marks.
        return this.streamEndedMap.containsKey(psychicId);
    }

    public void addRemoteStreamListener(RemoteStreamListener remoteStreamListener) {
        // Null is ignored. Duplicates are kept and each copy is notified until removed.
        if (remoteStreamListener != null) {
            this.remoteStreamListeners.add(remoteStreamListener);
        }
    }

    public void removeRemoteStreamListener(RemoteStreamListener remoteStreamListener) {
        // Removes only the first matching occurrence, so a listener added twice needs two calls.
        this.remoteStreamListeners.remove(remoteStreamListener);
    }
}
